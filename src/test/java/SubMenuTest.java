/*
 * Checks the sub-menu keys, which are each pressed after @BeforeEach has opened the sub-menu with
 * S. Some tests read the changed state directly. Others leave the menu through preview(), import
 * the three-image file, play it to its last image and sample its pixels.
 */
import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 12-23 of the sub-menu, each opened with [S] from the main menu. */
public class SubMenuTest extends SketchTest {

  @BeforeEach
  void openSubMenu() {
    key('s', 'S');
  }

  /** Leaves the sub-menu, imports the three-image file and previews it to its last image. */
  void preview() throws Exception {
    key('q', 'Q');
    sketch.fileSelected(merged());
    previewToEnd();
  }

  @Test
  void backgroundColourShowsWithoutTheImage() throws Exception {
    // 1 changes the background colour and i hides the image, so black shows where the image would
    // be.
    key('1', '1');
    key('i', 'I');
    preview();
    assertArrayEquals(new int[] { 0, 0, 0 }, rgb(100, 100));
  }

  @Test
  void plotTypeCyclesAndDraws() throws Exception {
    String[] shapes = { "circle", "circlefill", "rect", "rectfill", "scope", "scopefill", "cross" };
    // The seven presses show every shape in turn, ending on cross.
    for (String shape : shapes) {
      key('2', '2');
      assertEquals(shape, sketch.ci.plotMark.get_shape());
    }
    // Four more presses go circle, circlefill, rect, rectfill, and a filled rect covers (31,21),
    // just off the mark at (30,20).
    for (int i = 0; i < 4; i++) key('2', '2');
    preview();
    assertArrayEquals(MARK, rgb(31, 21));
  }

  @Test
  void plotColourIsDrawn() throws Exception {
    // 3 changes the plot colour, so the mark at (30,20) is drawn white.
    key('3', '3');
    preview();
    assertArrayEquals(new int[] { 255, 255, 255 }, rgb(30, 20));
  }

  @Test
  void plotSizeIsTyped() {
    type("4\b12\n");
    assertEquals(12, sketch.ci.plotMark.size);
    assertEquals(gokuraku_visualize.Menu_status.setting, sketch.menu_status);
  }

  @Test
  void lineWidthIsTyped() {
    type("5\b3\n");
    assertEquals(3, sketch.ci.plotMark.lineWidth);
  }

  @Test
  void lineSegmentsJoinThePoints() throws Exception {
    // 6 turns on line segments, so (50,20), between two marks, is drawn in the mark colour.
    key('6', '6');
    assertTrue(sketch.ci.stick.enable_stick);
    preview();
    assertArrayEquals(MARK, rgb(50, 20));
  }

  @Test
  void imageIsDrawnOnlyWhenEnabled() throws Exception {
    key('i', 'I');
    assertFalse(sketch.ci.preview.enable_image);
    preview();
    // With the image hidden, the default background shows white.
    assertArrayEquals(new int[] { 255, 255, 255 }, rgb(100, 100));
  }

  @Test
  void windowFollowsTheScaleOnlyWhenEnabled() throws Exception {
    // S turns off scaling the window, so it stays 320 wide and 280 + 40 = 320 high. The mark at
    // (30,20) in scaled units lands at (60,40).
    key('s', 'S');
    preview();
    assertEquals(320, sketch.width);
    assertEquals(320, sketch.height);
    assertArrayEquals(MARK, rgb(60, 40));
  }

  @Test
  void importConvertsCoordinatesByTheScaleUnlessSwitchedOff() throws Exception {
    File file = write("one.txt", "img2.png\t20261217093002\t0.5\t400\t300\t3\t60\t30\t140\t100\t170\t70");
    sketch.fileSelected(file);
    // Coordinates are divided by the 0.5 scale: 60 becomes 120 and 30 becomes 60. The 14-digit
    // timestamp is skipped.
    assertArrayEquals(new int[] { 120, 280, 340 }, sketch.data.body[0].px);
    assertArrayEquals(new int[] { 60, 200, 140 }, sketch.data.body[0].py);
    // C turns conversion off, and re-importing keeps the raw values.
    key('c', 'C');
    sketch.fileSelected(file);
    assertArrayEquals(new int[] { 60, 140, 170 }, sketch.data.body[0].px);
    assertArrayEquals(new int[] { 30, 100, 70 }, sketch.data.body[0].py);
  }

  @Test
  void delayPerImageIsTyped() {
    // Three backspaces clear the default 100 before 50 is typed.
    type("d\b\b\b50\n");
    assertEquals(50, sketch.ci.preview.delay_per_image);
  }

  @Test
  void imageFilenameIsTyped() {
    // Parentheses and hyphens are allowed in the name, and type() sends '(' with key code '9'.
    type("n run(1)-A\n");
    assertEquals("run(1)-A", sketch.ex_file.image_filename);
    assertTrue(sketch.ex_file.fullpathname.endsWith(File.separator + "run(1)-A####.jpg"));
  }

  @Test
  void imageTypeCycles() {
    // E cycles png, tif, tga and back to jpg.
    for (String ext : new String[] { ".png", ".tif", ".tga", ".jpg" }) {
      key('e', 'E');
      assertTrue(sketch.ex_file.fullpathname.endsWith("merged-####" + ext), ext);
    }
  }
}
