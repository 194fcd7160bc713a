/*
 * Shows a button image in a window and plays a sound clip each time the mouse is pressed inside an
 * elliptical hit area, with every started clip kept in a shared list. Mouse motion sets the hover
 * flag. Keys stop all clips (F5), toggle the help text (H), or open a web page and exit (W). A
 * background thread repeats every 10 ms: it updates the title and cursor from the shared state,
 * closes and removes clips that have stopped, and repaints.
 */
package me.quanotia.inception;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class InceptionButton extends JFrame {

	private Toolkit defaultTk = Toolkit.getDefaultToolkit();
	
	private boolean mouseOver = false;
	private boolean showKeys = true;
	
	private Image[] button;
	private Shape buttonShape;
	
	/**
	 * Holds each started clip until the polling thread sees that it has stopped. A copy-on-write
	 * list lets the key listener loop over it while the thread removes entries.
	 */
	private List<Clip> inceptions = new CopyOnWriteArrayList<Clip>();
	
	public static void main(String[] args) {
		new InceptionButton();
	}
	
	public InceptionButton() {
		button=new Image[] {defaultTk.getImage(InceptionButton.class.getResource("inception-resources/buttonon.png")), defaultTk.getImage(InceptionButton.class.getResource("inception-resources/buttonoff.png"))};
		// Clickable area of the button image
		buttonShape=new Ellipse2D.Float(55, 22.5f, 275, 230);
		setBackground(Color.WHITE);
		setSize(394, 440);
		setResizable(false);
		setIconImage(button[0]);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		Canvas canvas=new Canvas();
		add (canvas);
		canvas.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {
				// mouseOver changes only on motion events, so a press with no earlier movement
				// over the button is ignored.
				if (!mouseOver)
					return;
				
				try {
					// A new clip for each press lets sounds overlap, and F5 can reach all of them
					// through the list.
					Clip inception = AudioSystem.getClip();
					inception.stop();
					inception.close();
					AudioInputStream sound = AudioSystem.getAudioInputStream(getClass().getResource("inception-resources/soundfx.wav"));
					inception.open(sound);
					sound.close();
					inception.start();
					inceptions.add(inception);
				} catch (LineUnavailableException | IOException | UnsupportedAudioFileException e1) {}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				// Clears hover because motion events stop arriving once the pointer leaves the
				// panel.
				mouseOver=false;
			}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseClicked(MouseEvent e) {}
		});
		canvas.addMouseMotionListener(new MouseMotionListener() {
			private void action(MouseEvent e) {
				// The ellipse uses panel coordinates and is centred at (192.5, 137.5), which is
				// 55+275/2 and 22.5+230/2.
				mouseOver=buttonShape.contains(e.getPoint());
			}
			
			@Override
			public void mouseMoved(MouseEvent e) {
				action(e);
			}
			@Override
			public void mouseDragged(MouseEvent e) {
				action(e);
			}
		});
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {
				// Only stops the clips. The polling thread then finds them not running and closes
				// and removes them.
				if (e.getExtendedKeyCode()==KeyEvent.VK_F5 && !inceptions.isEmpty())
					for (Clip i : inceptions)
						i.stop();
				if (e.getExtendedKeyCode()==KeyEvent.VK_H)
					showKeys=!showKeys;
				if (e.getExtendedKeyCode()==KeyEvent.VK_W) {
					try {
						Desktop.getDesktop().browse(new URI("http://button-page.example/"));
					} catch (IOException | URISyntaxException e1) {}
					// Runs even when opening the page failed, because that exception is swallowed
					// above.
					System.exit(0);
				}
			}
		});
		setVisible(true);
		// Refreshes title and cursor, drops and closes finished clips and repaints
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// The title shows the sound text until the last clip has stopped and been
					// removed below.
					setTitle(inceptions.isEmpty() ? "The Inception Button" : "BRRRRRRRAAAAAWWWWRWRRMRMMMMM!!!");
					setCursor(Cursor.getPredefinedCursor(mouseOver ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
					List<Clip> inceptionsCopy=new ArrayList<Clip>();
					inceptionsCopy.addAll(inceptions);
					for (Clip i : inceptionsCopy)
						if (!i.isRunning()) {
							inceptions.remove(i);
							i.close();
						}
					repaint();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {}
				}
			}
		}).start();
	}

	class Canvas extends JPanel {
		public void paint(Graphics g) {
			g.drawImage(button[mouseOver ? 1:0], 0, -30, null);
			if (!showKeys)
				return;
			g.setFont(new Font("Verdana", Font.PLAIN, 15));
			// Both help lines are placed from the panel's current height, 25 and 10 pixels above
			// its bottom.
			g.drawString("W: Go to original webpage", 10, getHeight()-25);
			g.drawString("F5: Stop current sounds", 10, getHeight()-10);
		}
	}
	
}
