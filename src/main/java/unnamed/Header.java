package unnamed;

/**
 * A heading component; an ItemBar that follows it passes its pointer
 * events on to it.
 */
public class Header extends Component {
}
