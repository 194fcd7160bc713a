/*
 * Drives a live InceptionButton window with java.awt.Robot and checks it by window title, cursor
 * type, screen pixel colours and the count of open audio source lines. Each test gets a fresh
 * window from open, which waits until the canvas shows the ON colour at (192, 100), and close
 * disposes of it. Input goes through click and key at canvas-relative points converted by
 * onScreen, and results are polled with await, so the screen, mouse and keyboard must stay free
 * while the tests run. The last test starts the program in a separate JVM and checks its exit and
 * output instead.
 */
package me.quanotia.inception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InceptionButtonTest {

	private static final String QUIET = "The Inception Button", LOUD = "BRRRRRRRAAAAAWWWWRWRRMRMMMMM!!!";
	// The placeholder colours of buttonon.png and buttonoff.png
	private static final int ON = 0xdc2828, OFF = 0x3c3cc8;

	private Robot robot;
	private InceptionButton frame;
	private Component canvas;

	@Before
	public void open() throws Exception {
		robot = new Robot();
		frame = new InceptionButton();
		canvas = frame.getContentPane().getComponent(0);
		// Waiting for both showing and the colour means painting has finished before any pixel or
		// capture is read, since an earlier read could see an unpainted canvas.
		await(3000, () -> canvas.isShowing() && pixel(192, 100) == ON);
	}

	@After
	public void close() {
		frame.dispose();
	}

	/**
	 * Polls every 5 ms and fails with "timed out" once millis have passed. The condition is
	 * checked before the deadline, so a condition that is already true returns at once.
	 */
	private void await(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			robot.delay(5);
		}
	}

	private Point onScreen(int x, int y) {
		Point p = canvas.getLocationOnScreen();
		return new Point(p.x + x, p.y + y);
	}

	private void click(Point p) {
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	private void key(int code) {
		robot.keyPress(code);
		robot.keyRelease(code);
	}

	private int pixel(int x, int y) {
		Point p = onScreen(x, y);
		// The mask drops the alpha byte so the result compares directly with ON and OFF.
		return robot.getPixelColor(p.x, p.y).getRGB() & 0xffffff;
	}

	// Lines held open on every mixer, clips among them
	private static int openLines() {
		int lines = 0;
		for (Mixer.Info mixer : AudioSystem.getMixerInfo())
			lines += AudioSystem.getMixer(mixer).getSourceLines().length;
		return lines;
	}

	private boolean cursor(int type) {
		return frame.getCursor().getType() == type;
	}

	// Whether any near-black text pixel is drawn along the bottom 40 px
	private boolean hintsShown() {
		Point p = onScreen(0, canvas.getHeight() - 40);
		BufferedImage shot = robot.createScreenCapture(new Rectangle(p.x, p.y, canvas.getWidth(), 40));
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				if ((shot.getRGB(x, y) & 0xc0c0c0) == 0)
					return true;
		return false;
	}

	@Test
	public void startShowsButtonAndHints() {
		assertEquals(QUIET, frame.getTitle());
		assertEquals(new Dimension(394, 440), frame.getSize());
		assertFalse(frame.isResizable());
		assertTrue(hintsShown());
	}

	@Test
	public void hoverInsideEllipseOnly() {
		Point p = onScreen(192, 137);
		robot.mouseMove(p.x, p.y);
		// (192, 137) lies inside the ellipse, where hovering must show the hand cursor and the OFF
		// colour. (10, 10) lies outside it, where both must revert.
		await(3000, () -> cursor(Cursor.HAND_CURSOR) && pixel(192, 100) == OFF);
		p = onScreen(10, 10);
		robot.mouseMove(p.x, p.y);
		await(3000, () -> cursor(Cursor.DEFAULT_CURSOR) && pixel(192, 100) == ON);
	}

	@Test
	public void hTogglesHints() {
		// Clicking a corner outside the ellipse focuses the frame without playing a sound, so key
		// events reach it.
		click(onScreen(10, 10));
		await(3000, frame::isFocused);
		key(KeyEvent.VK_H);
		await(3000, () -> !hintsShown());
		key(KeyEvent.VK_H);
		await(3000, this::hintsShown);
	}

	@Test
	public void pressPlaysSoundInsideEllipseOnly() {
		click(onScreen(10, 10));
		robot.delay(200);
		assertEquals(QUIET, frame.getTitle());
		// The line count is taken before the press, and the last await needs it restored, so every
		// line opened for the sound must be closed once the sound ends.
		int lines = openLines();
		click(onScreen(192, 137));
		await(3000, () -> frame.getTitle().equals(LOUD));
		await(3000, () -> frame.getTitle().equals(QUIET) && openLines() == lines);
	}

	@Test
	public void f5StopsAllSounds() {
		// Four presses start overlapping sounds, and F5 must bring the title back to QUIET within
		// 100 ms.
		for (int i = 0; i < 4; i++)
			click(onScreen(192, 137));
		await(3000, () -> frame.getTitle().equals(LOUD) && frame.isFocused());
		key(KeyEvent.VK_F5);
		await(100, () -> frame.getTitle().equals(QUIET));
	}

	@Test(timeout = 30000)
	public void wOpensPageAndExits() throws Exception {
		frame.dispose();
		// The child JVM reuses this JVM's classpath, and merging stderr into stdout lets one read
		// capture all of its output.
		Process program = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), InceptionButton.class.getName())
				.redirectErrorStream(true).start();
		// A point of the centred window below the ellipse
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// This point is 180 px below the screen centre, and the loop waits until the window shows
		// ON there.
		int x = screen.width / 2, y = screen.height / 2 + 180;
		while ((robot.getPixelColor(x, y).getRGB() & 0xffffff) != ON)
			robot.delay(50);
		click(new Point(x, y));
		// W is pressed every 500 ms for as long as the process lives, and the test's 30 s timeout
		// bounds the loop if the process never exits.
		while (program.isAlive()) {
			key(KeyEvent.VK_W);
			robot.delay(500);
		}
		assertEquals(0, program.exitValue());
		assertTrue(new String(program.getInputStream().readAllBytes()).contains("browser stand-in: http://button-page.example/"));
	}
}
