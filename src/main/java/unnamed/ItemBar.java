package unnamed;

/**
 * A bar that belongs to the Header placed before it in a container.
 */
public class ItemBar extends Component {
}
