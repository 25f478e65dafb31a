import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.event.KeyEvent;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the sketch in its own window for each test, as its main does, and drives it as a user
 * does: keys posted as events, dialog answers handed to the callbacks that the sketch names.
 */
public abstract class SketchTest {

  /** The sketch, with the quit recorded instead of ending the test JVM. */
  public static class Sketch extends gokuraku_visualize {
    volatile boolean exited;

    @Override
    public void exitActual() {
      exited = true;
    }
  }

  /** Runs queued reads on the animation thread, after a frame has been drawn. */
  public static class AfterFrame {
    final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<>();

    public void post() {
      FutureTask<?> task;
      while ((task = tasks.poll()) != null) task.run();
    }
  }

  static final int[] IMAGE = { 0, 0, 255 };
  static final int[] MARK = { 255, 80, 80 };

  @TempDir
  Path dir;
  Sketch sketch;
  final AfterFrame afterFrame = new AfterFrame();

  @BeforeEach
  void start() {
    sketch = new Sketch();
    sketch.registerMethod("post", afterFrame);
    PApplet.runSketch(new String[] { "gokuraku_visualize" }, sketch);
    waitFor(() -> sketch.frameCount > 2 && sketch.width == 800);
  }

  @AfterEach
  void stop() {
    sketch.exit();
    sketch.getSurface().setVisible(false);
  }

  void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      sleep(5);
    }
  }

  void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  void frames(int n) {
    int from = sketch.frameCount;
    waitFor(() -> sketch.frameCount >= from + n);
  }

  void post(int action, char key, int keyCode) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
  }

  /** Presses and releases a key, then waits until the sketch has handled it. */
  void key(char key, int keyCode) {
    post(KeyEvent.PRESS, key, keyCode);
    post(KeyEvent.RELEASE, key, keyCode);
    frames(2);
  }

  /** Letters, digits, SPACE, ENTER, BACKSPACE, ESC and the characters typed with SHIFT. */
  void type(String keys) {
    for (char c : keys.toCharArray()) {
      key(c, c == '(' ? '9' : c == ')' ? '0' : Character.toUpperCase(c));
    }
  }

  /** An arrow pressed while a modifier (SHIFT or CONTROL, or 0 for none) is held. */
  void arrow(int modifier, int arrow) {
    if (modifier != 0) post(KeyEvent.PRESS, (char) PApplet.CODED, modifier);
    post(KeyEvent.PRESS, (char) PApplet.CODED, arrow);
    post(KeyEvent.RELEASE, (char) PApplet.CODED, arrow);
    if (modifier != 0) post(KeyEvent.RELEASE, (char) PApplet.CODED, modifier);
    frames(2);
  }

  <T> T onFrame(Callable<T> read) throws Exception {
    FutureTask<T> task = new FutureTask<>(read);
    afterFrame.tasks.add(task);
    return task.get(10, TimeUnit.SECONDS);
  }

  int[] rgb(int x, int y) throws Exception {
    return rgb(onFrame(() -> sketch.get(x, y)));
  }

  static int[] rgb(int c) {
    return new int[] { c >> 16 & 255, c >> 8 & 255, c & 255 };
  }

  String console(Runnable action) {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  File write(String name, String... lines) throws Exception {
    return Files.write(dir.resolve(name), String.join("\n", lines).getBytes()).toFile();
  }

  File image(String name, int w, int h) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(new Color(IMAGE[0], IMAGE[1], IMAGE[2]));
    g.fillRect(0, 0, w, h);
    File f = dir.resolve(name).toFile();
    ImageIO.write(img, "png", f);
    return f;
  }

  /** The imported line count that the menu shows. */
  int imported() throws Exception {
    java.lang.reflect.Field num = sketch.data.getClass().getDeclaredField("num");
    num.setAccessible(true);
    return num.getInt(sketch.data);
  }

  /**
   * Starts the preview and waits until it stops, paused, on the last image, and one frame more: the
   * pause comes in the frame that loads that image, which draws no marks.
   */
  void previewToEnd() {
    key('p', 'P');
    waitFor(() -> sketch.ci.preview.playing == gokuraku_visualize.PreviewMode.pause);
    frames(1);
  }

  /**
   * Three 320x280 images at scale 0.5, drawn in a 160x140 window over a 40 px status bar (Processing
   * keeps a window at least 128 px wide and high). The last line's marks stand at (10,50), (30,20)
   * and (70,20).
   */
  File merged() throws Exception {
    for (int i = 1; i <= 3; i++) image("img" + i + ".png", 320, 280);
    return write("merged.txt",
        "img1.png\t20261217093001\t0.5\t320\t280\t3\t20\t10\t60\t10\t60\t50",
        "img2.png\t0.5\t320\t280\t2\t-1\t-1\t40\t30",
        "img3.png\t20261217093003\t0.5\t320\t280\t3\t10\t50\t30\t20\t70\t20");
  }
}
