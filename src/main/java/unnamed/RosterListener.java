package unnamed;

public interface RosterListener {

	public void onNotify(int kind);

}
