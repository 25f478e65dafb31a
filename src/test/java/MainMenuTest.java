/*
 * Checks the main-menu jobs by calling the sketch's dialog callbacks directly, posting key and
 * drop events, and reading sketch fields or pixels sampled after a finished frame. Most tests
 * start from merged(), which writes three 320x280 images and a three-line data file into the
 * temporary folder. Imported counts come from imported(), and console output is captured with
 * console().
 */
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1-11 of the main menu. */
public class MainMenuTest extends SketchTest {

  /**
   * Counts the pixels in the w by h area at (x, y) whose red, green and blue exactly equal rgb,
   * ignoring alpha. The area is read on the animation thread through onFrame, so it always comes
   * from a finished frame.
   */
  int count(int x, int y, int w, int h, int[] rgb) throws Exception {
    int[] pixels = onFrame(() -> sketch.get(x, y, w, h).pixels);
    int n = 0;
    for (int p : pixels) if (java.util.Arrays.equals(rgb(p), rgb)) n++;
    return n;
  }

  @Test
  void startOpensTheMenuWindow() throws Exception {
    assertEquals(800, sketch.width);
    assertEquals(640, sketch.height);
    // The bottom-right corner shows the menu's grey background.
    assertArrayEquals(new int[] { 72, 72, 72 }, rgb(790, 630));
    // Each strip only has to hold at least one pixel of its text colour, so the exact wording and
    // layout can change without breaking the test.
    assertTrue(count(0, 20, 800, 30, new int[] { 180, 180, 255 }) > 0, "title");
    assertTrue(count(0, 120, 800, 400, new int[] { 255, 255, 0 }) > 0, "menu");
    assertTrue(count(0, 530, 800, 40, new int[] { 255, 255, 255 }) > 0, "path and import status");
  }

  @Test
  void importFromFolderReadsTheSortedTextFiles() throws Exception {
    // merged.txt sits beside a one-line a.txt and a z.dat, and the expected result is three lines
    // with img3.png third.
    merged();
    write("a.txt", "img1.png\t1\t160\t120\t0");
    write("z.dat", "img1.png\t1\t160\t120\t0");
    sketch.imfolderSelected(dir.toFile());
    assertEquals(3, imported());
    assertEquals("img3.png", sketch.data.body[2].filename);
    assertEquals(dir.toString(), sketch.im_file.import_folder);
    File empty = dir.resolve("empty").toFile();
    empty.mkdir();
    // A folder with no files leaves the earlier import in place.
    sketch.imfolderSelected(empty);
    assertEquals(3, imported());
  }

  @Test
  void rightClickFileImportsOnlyAValidFile() throws Exception {
    File good = merged();
    sketch.fileSelected(good);
    assertEquals(3, imported());
    // A scale of 0 fails validation and null stands for a cancelled dialog. Neither replaces the
    // import, and fullpathname still names the good file.
    sketch.fileSelected(write("bad.txt", "img1.png\t0\t160\t120\t0"));
    sketch.fileSelected((File) null);
    assertEquals(3, imported());
    assertEquals(good.getPath(), sketch.im_file.fullpathname);
  }

  @Test
  void droppedFolderAndFileAreImported() throws Exception {
    merged();
    // The drop holds both the folder and an image file.
    List<File> files = List.of(dir.toFile(), dir.resolve("img1.png").toFile());
    // Offers only the Java file-list flavour and hands back the list whatever flavour is asked
    // for.
    Transferable list = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(DataFlavor.javaFileListFlavor);
      }

      public Object getTransferData(DataFlavor flavor) {
        return files;
      }
    };
    // acceptDrop is a no-op and getTransferable returns the list, so the sketch's drop handler
    // runs without a real drag.
    sketch.dropTarget.drop(new DropTargetDropEvent(sketch.dropTarget.getDropTargetContext(),
        new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
      @Override
      public void acceptDrop(int action) {
      }

      @Override
      public Transferable getTransferable() {
        return list;
      }
    });
    assertEquals(3, imported());
  }

  @Test
  void dataListGoesToTheConsole() throws Exception {
    sketch.fileSelected(merged());
    String out = console(() -> key('d', 'D'));
    // Each line prints as index:filename followed by its point count. img2.png counts 2 even
    // though one of its points is (-1,-1).
    assertTrue(out.contains("0:img1.png 3data\n1:img2.png 2data\n2:img3.png 3data\n"), out);
  }

  @Test
  void defineStickFileIsImportedAndCancelClearsIt() throws Exception {
    // Each line of six tab-separated integers becomes one int[6] row, and loading a file switches
    // sticks on.
    sketch.stickSelected(write("stick.txt", "0\t1\t0\t255\t0\t1", "1\t2\t0\t255\t0\t3"));
    assertEquals(2, sketch.ci.stick.define_stick.length);
    assertArrayEquals(new int[] { 1, 2, 0, 255, 0, 3 }, sketch.ci.stick.define_stick[1]);
    assertTrue(sketch.ci.stick.enable_stick);
    // A cancelled stick dialog empties the definitions.
    sketch.stickSelected(null);
    assertEquals(0, sketch.ci.stick.define_stick.length);
  }

  @Test
  void previewDrawsMarksAndSticksAndStopsOnTheLastImage() throws Exception {
    sketch.stickSelected(write("stick.txt", "0\t1\t0\t255\t0\t1", "1\t2\t0\t255\t0\t1"));
    sketch.fileSelected(merged());
    previewToEnd();
    // The count is zero-based, so 2 is the third and last image.
    assertEquals(2, sketch.ci.preview.count);
    // 320 x 0.5 = 160 wide; 280 x 0.5 = 140 high plus the 40 px status bar gives 180.
    assertEquals(160, sketch.width);
    assertEquals(180, sketch.height);
    assertArrayEquals(MARK, rgb(10, 50));
    assertArrayEquals(MARK, rgb(30, 20));
    // (50,20) lies midway between the marks at (30,20) and (70,20), so it takes the stick colour
    // 0,255,0 written in the file.
    assertArrayEquals(new int[] { 0, 255, 0 }, rgb(50, 20));
    assertArrayEquals(IMAGE, rgb(70, 50));
    // y = 143 is below the 140 px image, so it falls in the status bar.
    assertArrayEquals(new int[] { 72, 72, 72 }, rgb(150, 143));
    // Importing a new file resets the preview position to 0.
    sketch.fileSelected(write("one.txt", "img1.png\t0.5\t320\t280\t1\t40\t40"));
    frames(3);
    assertEquals(0, sketch.ci.preview.count);
  }

  @Test
  void selectedExportFolderSetsThePathFormat() {
    sketch.folderSelected(dir.toFile());
    assertEquals(dir.toString(), sketch.ex_file.export_folder);
    assertEquals(dir.resolve("merged-####.jpg").toString(), sketch.ex_file.fullpathname);
  }

  @Test
  void exportWritesOneImageALineOrAbortsWithNoData() throws Exception {
    File out = dir.resolve("out").toFile();
    out.mkdir();
    sketch.folderSelected(out);
    // With nothing imported, export prints its abort message and the preview stays stopped.
    assertTrue(console(() -> key('e', 'E')).contains("Export aborted : No data"));
    assertEquals(gokuraku_visualize.PreviewMode.stop, sketch.ci.preview.playing);

    sketch.fileSelected(merged());
    sketch.folderSelected(out);
    key('e', 'E');
    // Export runs over several frames and ends with the preview stopped.
    waitFor(() -> sketch.ci.preview.playing == gokuraku_visualize.PreviewMode.stop);
    String[] names = out.list();
    java.util.Arrays.sort(names);
    // One file is written per line, numbered from 0000. Each is 160x140 because the status bar is
    // left out.
    assertArrayEquals(new String[] { "merged-0000.jpg", "merged-0001.jpg", "merged-0002.jpg" }, names);
    for (String name : names) {
      java.awt.image.BufferedImage frame = ImageIO.read(new File(out, name));
      assertEquals(160, frame.getWidth());
      assertEquals(140, frame.getHeight());
    }
  }

  @Test
  void escQuits() {
    // ESC on the main menu quits, which Sketch records in exited instead of ending the JVM.
    post(KeyEvent.PRESS, PApplet.ESC, PApplet.ESC);
    waitFor(() -> sketch.exited);
  }

  @Test
  void subMenuOpensAndCloses() {
    key('s', 'S');
    assertEquals(gokuraku_visualize.Menu_status.setting, sketch.menu_status);
    key('q', 'Q');
    assertEquals(gokuraku_visualize.Menu_status.main, sketch.menu_status);
  }
}
