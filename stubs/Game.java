// Stand-in for the game MyCubeWorld 0.1, which the launcher fetches and starts: it only opens a window titled with its name and version.
import javax.swing.JFrame;

public class Game {
	public static void main(String[] args) {
		JFrame frame = new JFrame("MyCubeWorld - 0.1");
		frame.setSize(640, 360);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
