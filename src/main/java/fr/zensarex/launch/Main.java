/*
 * Makes sure two button images exist in a local img folder, fetching any missing one from the
 * FILES base URL, then opens a window with a version chooser and an image button. Clicking the
 * button makes sure the chosen version's jar is under versions, downloading it if absent. It then
 * starts that jar as a separate java process and exits the launcher. Every path is relative to the
 * working directory.
 */
package fr.zensarex.launch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Main extends JFrame {
	private static BufferedImage downloadedImage = null;
	/**
	 * Base URL, overridable with the launcher.files system property; file names are appended
	 * directly, so it must end with a slash, e.g. FILES + "launch.png".
	 */
	static final String FILES = System.getProperty("launcher.files", "https://launcher-files.example/dev/mycubeproject/");
	public static void main(String[] args) {
		File folder = new File("img");
		// The folder has to exist before an image is written into it.
		if(!folder.exists()){
			folder.mkdir();
		}
		File imgPlay = new File("img/launch.png");
		// The image is fetched only when no local copy exists, so later starts reuse the saved
		// file; a failed fetch is only printed.
		if(!imgPlay.exists()) {
			try {
			downloadedImage = ImageIO.read(new URL(FILES + "launch.png"));
			ImageIO.write(downloadedImage, "png", new File("img/launch.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File imgRollover = new File("img/rollover_launch.png");
		if(!imgRollover.exists()) {
			try {
			downloadedImage = ImageIO.read(new URL(FILES + "rollover_launch.png"));
			ImageIO.write(downloadedImage, "png", new File("img/rollover_launch.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The window is built after the fetches so its icons load from the saved files.
		new Frame();
	}
	static class Frame extends JFrame {
		public Frame() {
			this.setTitle("MyCubeLauncher");
			this.setSize(852, 524);
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			this.setLocationRelativeTo(null);
			this.setResizable(true);
			Container panel = this.getContentPane();
			panel.setLayout(new BorderLayout(8, 6));
			panel.setBackground(new Color(25, 25, 25));
			final JPanel playPanel = new JPanel();
			playPanel.setBackground(Color.GRAY);
			playPanel.setLocation(25, 2);
			playPanel.setLayout(new FlowLayout());
			final JComboBox chooser = new JComboBox();
			chooser.addItem("MyCubeWorld - 0.1");
			chooser.setBounds(80, 205, 131, 18);
			chooser.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			chooser.setBorder(null);
			final JButton play = new JButton(new ImageIcon("img/launch.png"));
			play.setRolloverIcon(new ImageIcon("img/rollover_launch.png"));
			play.setBorder(null);
			play.setBackground(null);
			play.setSize(125, 25);
			play.setLocation(125, 0);
			play.setPressedIcon(new ImageIcon("img/rollover_launch.png"));
			play.addActionListener(new ActionListener() {
                    @Override
					public void actionPerformed(ActionEvent event) {
						File versions = new File("versions");
						if(!versions.exists()) {
							versions.mkdir();
						}
						// The match works because it compares with the same literal added to the
						// chooser.
						if(chooser.getSelectedItem().equals("MyCubeWorld - 0.1")) {
							File version = new File("versions/0.1");
							if(!version.exists()) {
								version.mkdir();
							}
							File jar = new File("versions/0.1/MyCubeWorld.jar");
							// An existing jar skips the download, so each version is fetched once.
							if(!jar.exists()) {
								try {
								URL url = new URL(FILES + "0.1/MyCubeWorld.jar");
								HttpURLConnection http = (HttpURLConnection)url.openConnection();
								BufferedInputStream in = new BufferedInputStream(http.getInputStream());  
              
							    // Bytes go to a .part file and become the jar only after a
							    // complete download, so an interrupted download leaves no jar and
							    // is retried on the next click.
							    FileOutputStream out = new FileOutputStream(new File("versions/0.1/MyCubeWorld.jar.part")); 
							    BufferedOutputStream bout = new BufferedOutputStream(out, 1024);  
							    int read = 0;
							    double download = 0;
							    String percentBar;
							    final byte[] buffer = new byte[1024];  

							    // Copy the jar to disk, printing the progress as a percentage
							    while ((read = in.read(buffer, 0, 1024)) >= 0) {  
							        bout.write(buffer, 0, read);  
							        download += read;
							        // Progress is bytes read over the reported length, e.g. 524288
							        // of 2097152 bytes prints 25.0000.
							        double percent = (download * 100) / http.getContentLengthLong();
							        percentBar = String.format("%.4f",percent);
							        System.out.println(percentBar);
							    }  
							    bout.close();  
							    in.close();  
							    // A stream that ends early is treated as a failure, so the .part
							    // file is not renamed.
							    if(download < http.getContentLengthLong()) {
							        throw new IOException("Download cut short");
							    }
							    new File("versions/0.1/MyCubeWorld.jar.part").renameTo(jar);
							    } catch(IOException ex) {
								ex.printStackTrace();
								// Returning here keeps the launcher open instead of starting a
								// missing jar.
								return;
								}
							}
							final String[] cmd = {"java", "-jar", "versions/0.1/MyCubeWorld.jar"};
						    Runtime r = Runtime.getRuntime();
						    try {
							r.exec(cmd);
							// The launcher exits only after the game process has started.
							System.exit(0);
						    } catch(IOException ex) {
							ex.printStackTrace();
						}
						}
					}
			});
			// FlowLayout places the chooser and then the button in the order they are added.
			playPanel.add(chooser, BorderLayout.EAST);
			playPanel.add(play, BorderLayout.CENTER);
			// The panel sits along the bottom edge of the window.
			this.add(playPanel, BorderLayout.SOUTH);
			this.setVisible(true);
		}
	}
}
