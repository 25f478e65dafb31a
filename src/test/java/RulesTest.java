/*
 * Tests the rules the menus depend on: data-line validation, rejection of stick files, bounds on
 * typed numbers and names, preview stepping, playback speed and the digit count in export names.
 * Each test drives the sketch only through SketchTest's helpers.
 */
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends SketchTest {

  /**
   * Writes the single line to check.txt and runs the file validator on its path.
   */
  boolean valid(String line) throws Exception {
    return sketch.im_file.validation(write("check.txt", line).getPath());
  }

  @Test
  void validationRejectsBadLinesAndSkipsTheTimestamp() throws Exception {
    // A 14-digit second field is taken as a timestamp and skipped, so this line validates like the
    // one below it: scale 0.5, size 10x10, two points (1,2) and (-1,-1).
    assertTrue(valid("a.png\t20261217093002\t0.5\t10\t10\t2\t1\t2\t-1\t-1"));
    assertTrue(valid("a.png\t1\t10\t10\t0"));
    assertFalse(valid("a.png\t0\t10\t10\t0"), "scale 0");
    assertFalse(valid("a.png\tx\t10\t10\t0"), "scale not a number");
    assertFalse(valid("a.png\t1\t0\t10\t0"), "width 0");
    assertFalse(valid("a.png\t1\t10\t-5\t0"), "height below 0");
    // A count of 2 needs four numbers, but only three follow.
    assertFalse(valid("a.png\t1\t10\t10\t2\t1\t2\t3"), "too few pairs");
    // -1 is the lowest allowed coordinate, so -2 fails.
    assertFalse(valid("a.png\t1\t10\t10\t1\t1\t-2"), "below -1");
    assertFalse(valid("a.png\t1\t10\t10\t1\tx\t2"), "point not a number");
  }

  @Test
  void badDefineStickFileKeepsTheOldDefinitions() throws Exception {
    // Starts from two good rows, which every bad file below must leave untouched.
    sketch.stickSelected(write("stick.txt", "0\t1\t0\t255\t0\t1", "1\t2\t0\t255\t0\t1"));
    // In order: five fields, seven fields, a negative index, a non-number, a value of 256, and an
    // empty first line.
    String[] bad = {
      "0\t1\t0\t255\t0",
      "0\t1\t0\t255\t0\t1\t1",
      "0\t-1\t0\t255\t0\t1",
      "0\t1\tx\t255\t0\t1",
      "0\t1\t0\t256\t0\t1",
      "\n0\t1\t0\t255\t0\t1",
    };
    for (String lines : bad) {
      String out = console(() -> {
        try {
          sketch.stickSelected(write("bad.txt", lines));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      assertTrue(out.startsWith("Error: format error"), lines);
      assertEquals(2, sketch.ci.stick.define_stick.length, lines);
    }
    // A file that does not exist also leaves the rows as they were.
    sketch.stickSelected(dir.resolve("missing.txt").toFile());
    assertArrayEquals(new int[] { 1, 2, 0, 255, 0, 1 }, sketch.ci.stick.define_stick[1]);
  }

  @Test
  void integerInputEditsCancelsAndKeepsTheLowerBounds() {
    key('s', 'S');
    // 4 opens plot size; the 3 is erased by backspace, and 8 plus ENTER stores 8.
    type("43\b 8\n");
    assertEquals(8, sketch.ci.plotMark.size);
    // ESC cancels the edit without quitting or leaving the sub-menu.
    type("49\u001b");
    assertEquals(8, sketch.ci.plotMark.size);
    assertFalse(sketch.exited);
    assertEquals(gokuraku_visualize.Menu_status.setting, sketch.menu_status);
    // Zero is refused for size and line width, and a delay of 1 is refused while 2 is taken below.
    type("4 0\n5 0\nd 1\n");
    assertEquals(8, sketch.ci.plotMark.size);
    assertEquals(1, sketch.ci.plotMark.lineWidth);
    assertEquals(100, sketch.ci.preview.delay_per_image);
    type("d 2\n");
    assertEquals(2, sketch.ci.preview.delay_per_image);
  }

  @Test
  void filenameInputTakesOnlyAllowedCharacters() {
    key('s', 'S');
    // n opens the name "merged-". Backspace erases the hyphen, '.', '_' and '/' are refused, and x
    // is appended, giving "mergedx".
    type("n\b._/x\n");
    assertEquals("mergedx", sketch.ex_file.image_filename);
    type("ny\u001b");
    // A lone space is refused, so ENTER keeps the name.
    type("n \n");
    assertEquals("mergedx", sketch.ex_file.image_filename);
    assertFalse(sketch.exited);
  }

  @Test
  void previewStepsStopAtBothEnds() throws Exception {
    String[] lines = new String[12];
    for (int i = 0; i < lines.length; i++) lines[i] = "img1.png\t1\t160\t160\t1\t20\t10";
    image("img1.png", 160, 160);
    sketch.fileSelected(write("twelve.txt", lines));
    previewToEnd();
    // Each row is {modifier, arrow, expected count} from the end at 11. CONTROL moves 10, SHIFT
    // jumps to an end, and every move stops at 0 or 11 instead of wrapping.
    int[][] steps = {
      { 0, PApplet.RIGHT, 11 }, { PApplet.CONTROL, PApplet.LEFT, 1 }, { 0, PApplet.LEFT, 0 },
      { 0, PApplet.LEFT, 0 }, { PApplet.CONTROL, PApplet.LEFT, 0 }, { 0, PApplet.RIGHT, 1 },
      { PApplet.CONTROL, PApplet.RIGHT, 11 }, { PApplet.SHIFT, PApplet.LEFT, 0 },
      { PApplet.SHIFT, PApplet.RIGHT, 11 },
    };
    for (int[] step : steps) {
      arrow(step[0], step[1]);
      assertEquals(step[2], sketch.ci.preview.count);
    }
    arrow(PApplet.SHIFT, PApplet.LEFT);
    // SPACE starts playback, and a second SPACE pauses it, so the count stays put.
    key(' ', ' ');
    assertEquals(gokuraku_visualize.PreviewMode.playing, sketch.ci.preview.playing);
    key(' ', ' ');
    int count = sketch.ci.preview.count;
    sleep(300);
    assertEquals(count, sketch.ci.preview.count);
    // ESC stops the preview and returns the 800 px menu window without quitting.
    key(PApplet.ESC, PApplet.ESC);
    assertEquals(gokuraku_visualize.PreviewMode.stop, sketch.ci.preview.playing);
    frames(2);
    assertEquals(800, sketch.width);
    assertFalse(sketch.exited);
  }

  @Test
  void shiftHeldSlowsPlayback() throws Exception {
    sketch.fileSelected(merged());
    // With SHIFT held, no image has advanced after 300 ms. Once SHIFT is released, playback
    // reaches the last image.
    post(processing.event.KeyEvent.PRESS, (char) PApplet.CODED, PApplet.SHIFT);
    key('p', 'P');
    sleep(300);
    assertEquals(0, sketch.ci.preview.count);
    post(processing.event.KeyEvent.RELEASE, (char) PApplet.CODED, PApplet.SHIFT);
    waitFor(() -> sketch.ci.preview.count == 2);
  }

  @Test
  void exportNameTakesTheDigitsAndTheImageType() throws Exception {
    // 12000 lines need indexes up to 11999, so the name gets five digits.
    String[] lines = new String[12000];
    java.util.Arrays.fill(lines, "img1.png\t1\t10\t10\t0");
    sketch.fileSelected(write("many.txt", lines));
    assertTrue(sketch.ex_file.fullpathname.endsWith("merged-#####.jpg"));

    sketch.fileSelected(merged());
    // s opens the sub-menu, e switches the image type to png, and q returns.
    type("seq");
    assertTrue(sketch.ex_file.fullpathname.endsWith("merged-####.png"));
    key('e', 'E');
    waitFor(() -> sketch.ci.preview.playing == gokuraku_visualize.PreviewMode.stop);
    // PNG keeps exact pixel values, so the mark colour in the last frame can be compared exactly.
    assertArrayEquals(MARK, rgb(ImageIO.read(dir.resolve("merged-0002.png").toFile()).getRGB(30, 20)));
  }
}
