/*
 * Turns a merged, tab-separated data file into a frame-by-frame picture of marked points, one
 * image per line of that file. A folder chooser, the right-click file chooser or a drag-and-drop
 * reaches ImportFile, which fills the shared Data with one OneData per line: a point list plus the
 * name of the image it belongs to. While the preview is stopped, draw paints a keyboard menu that
 * keyPressed drives through Menu_status. Once playing, CurrentImage.renderer loads each image,
 * sizes the window and draws Stick segments and Plot marks, and Preview.post_process times the
 * steps. Export runs that same loop with saving turned on, writing each frame through saveFrame.
 * Import callbacks that change data are synchronized with draw.
 */
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.StringList;

/**
 * Every helper class below is a non-static inner class, so it reads and writes the sketch's fields
 * (data, ci, shortMessage, ex_file and the rest) directly instead of receiving them as arguments.
 */
public class gokuraku_visualize extends PApplet {

/**
 * Chosen through MenuScreen.text_color: normal gives red text, option gives yellow and input gives
 * white.
 */
enum TextColor {
  normal, option, input
};

/**
 * stop means the menu is drawn, playing steps through the images on a timer, and pause holds the
 * current image so the arrow keys can step by hand.
 */
enum PreviewMode {
  stop, playing, pause
};

/**
 * main and setting are the two menus; each inputing state sends keystrokes to InputInteger or
 * InputString until Enter or ESC ends the input, and then control goes back to setting.
 */
enum Menu_status {
  main, setting, sizeinputing, delayinputing, linewidthinputing, filenameinputing
};

/**
 * The window goes back to this size on every frame the preview is stopped, which undoes whatever
 * size the preview chose.
 */
final int Scr_w = 800;
final int Scr_h = 640;

/**
 * Read by the preview, export and menu code, and refilled by ImportFile.read on every successful
 * import.
 */
Data data;
CurrentImage ci;
ImportFile im_file;
ExportFile ex_file;

Menu_status menu_status;
MenuScreen menuScreen;

/**
 * The objects are built before anything reads them: draw, keyPressed and the callbacks all assume
 * data, ci, ex_file and the input helpers exist.
 */
public void setup() {
  data = new Data();
  im_file = new ImportFile();
  ci = new CurrentImage();
  ex_file = new ExportFile();
  shortMessage = new ShortMessage();
  inputInteger = new InputInteger();
  inputString = new InputString();
  keyStatus = new KeyStatus();
  menu_status = Menu_status.main;
  surface.setResizable(true);
  // The size given here is only the size the font is created at, because every display call sets
  // its own textSize.
  PFont font = createFont(JapaneseFont, 50);
  textFont(font);
  // Runs after the surface exists, because drop_init takes the native window component from it.
  drop_init();
}

public synchronized void draw() {
  // Synchronized with the import callbacks, which run on the AWT event thread and replace the data.
  // Rebuilt every frame so the text position starts at the top each time.
  menuScreen = new MenuScreen(8, 48, 150, 40);
  // Keeps the menu text and the preview rectangles from getting an outline left over from plot or
  // stick drawing.
  noStroke();

  // During the preview the whole frame comes from ci.play; the menu branch, with its background
  // clear and its fixed window size, is skipped.
  if (ci.preview.playing != PreviewMode.stop) {
    ci.play(data);
    // Puts the short message, which is the current index and filename during the preview, inside
    // the 40-pixel status bar that renderer paints at the bottom.
    menuScreen.y = height - 16;  // short message goes to the bottom bar
  } else {
    surface.setSize(Scr_w, Scr_h);

    // --- basic screen setup --------------------
    background(72, 72, 72);

    // The MenuScreen cursor moves down by dy after each display call, so the order of these calls
    // sets the layout from top to bottom.
    menuScreen.display_title("Gokuraku visualize", 180, 180, 255);
    menuScreen.display_subtitle("The data file should be sorted in advance using Excel or other tools.");

    // --- menu and selection status --------------------
    menuScreen.text_color(TextColor.normal);

    // While a value is being typed, only a prompt with the value so far is drawn; the menu lines
    // are left out.
    if (menu_status == Menu_status.sizeinputing) {
      menuScreen.display_keyInputPrompt("Plot size");
    } else if (menu_status == Menu_status.delayinputing) {
      menuScreen.display_keyInputPrompt("Delay per image");
    } else if (menu_status == Menu_status.linewidthinputing) {
      menuScreen.display_keyInputPrompt("Line width");
    } else if (menu_status == Menu_status.filenameinputing) {
      menuScreen.display_keyInputPrompt("Image filename");
    } else if (menu_status == Menu_status.main) {
      // main menu
      menuScreen.text_color(TextColor.input);
      menuScreen.display_menu("[I]", "import a merged data file from folder");
      menuScreen.display_menu("(Right clisk)", "import a merged data file");

      menuScreen.text_color(TextColor.option);
      menuScreen.display_menu("[S]", "open sub-menu");
      menuScreen.display_menu("[D]", "show data list(console)");
      // A stick definition array of length zero means no definition file is loaded, and segments
      // then join consecutive points.
      menuScreen.display_menu("[L]", "import define_stick file (" + (ci.stick.define_stick.length == 0 ? "none" : "defined") + ")");

      menuScreen.text_color(TextColor.normal);
      menuScreen.display_menu("[P]", "preview images (ESC:halt / SPC:pause)");
      menuScreen.display_menu("", "  (←, →, +SHIFT, +CTRL)");
      menuScreen.display_menu("[F]", "select export folder");
      menuScreen.display_menu("[E]", "export image files");

      menuScreen.text_color(TextColor.option);
      menuScreen.display_menu("[ESC]", "quit");

      // Adds a 16-pixel gap between the key list and the notes below it.
      menuScreen.y += 16;
      // The path shown holds a run of '#' characters, which saveFrame replaces with the frame
      // number when images are exported.
      menuScreen.display_note("Path format: " + ex_file.fullpathname);
      String str = "Imported ";
      // data.num counts the lines of the last merged file that was read, one per image, although
      // the text calls them files.
      if (data.num > 0) str += data.num + " files";
      else              str += "no data";
      menuScreen.display_note(str);
      menuScreen.y += menuScreen.dy;
    } else if (menu_status == Menu_status.setting) {
      // Narrows the gap between the key label and its description from the default 150 pixels, for
      // this menu only.
      menuScreen.dx = 64;

      // ci.bg_color indexes a row of BG_color, and that row supplies the three components shown.
      menuScreen.display_menu("[1]", "change background color (="   + color2str(BG_color[ci.bg_color][0], BG_color[ci.bg_color][1], BG_color[ci.bg_color][2]) + ")");
      menuScreen.display_menu("[2]", "change plot type  (=" + ci.plotMark.get_shape() + ")");
      menuScreen.display_menu("[3]", "change plot color (=" + ci.plotMark.color_str() + ")");
      menuScreen.display_menu("[4]", "input plot size  (=" + ci.plotMark.size + ")");
      menuScreen.display_menu("[5]", "input line width (=" + ci.plotMark.lineWidth + ")");
      menuScreen.display_menu("[6]", "toggle enable line segment flag ("  + (ci.stick.enable_stick ? "true"  : "false") + ")");

      menuScreen.text_color(TextColor.input);
      menuScreen.display_menu("[I]", "display image with plot ("          + (ci.preview.enable_image ? "true"  : "false") + ")");
      menuScreen.display_menu("[S]", "change window size according to scale  ("   + (ci.enable_scale ? "true"  : "false") + ")");
      menuScreen.display_menu("[C]", "do not convert input data by scale (" + im_file.noConversion +")");

      menuScreen.text_color(TextColor.normal);
      menuScreen.display_menu("[D]", "input delay per image (=" + ci.preview.delay_per_image + "[ms], > 1)");
      menuScreen.display_menu("[N]", "input image filename (=" + ex_file.image_filename + ")");
      menuScreen.display_menu("[E]", "change image type (=" + Image_type_ext[ex_file.image_type] + ")");

      menuScreen.text_color(TextColor.option);
      menuScreen.display_menu("[Q]", "quit sub-menu");

    }
  }

  // Drawn wherever the menu cursor ended up, or in the bottom bar during the preview; ShortMessage
  // hides it once Delay_message milliseconds have passed since the last message.
  shortMessage.display_short_message(menuScreen.x, menuScreen.y);
}

/**
 * The chosen file reaches fileSelected(File) through the selectInput callback, not through this
 * method.
 */
public void mousePressed() {
  if (mouseButton == RIGHT) {
    selectInput("Select a combined file:", "fileSelected");
  }
}

public void keyReleased() {
  // Clearing the flags on release makes the SHIFT and CTRL tests in keyPressed reflect only the
  // keys held right now.
  keyStatus.release(keyCode);
}

public void keyPressed() {
  // Recorded before any branch runs, so a SHIFT or CTRL press updates the flags even while a value
  // is being typed.
  keyStatus.push(keyCode);

  // --- inputing middle ----------
  if (menu_status == Menu_status.sizeinputing) {
    // A false return means the input has just ended, through Enter or ESC.
    if (inputInteger.keyin(key) == false) {
      // halt is true when ESC cancelled the input; the typed value is then dropped and only
      // "Canceled" is shown.
      if (inputInteger.halt == false) {
        int num;
        // Values below 1 are ignored and the old size is kept, while the message still reports the
        // size now in effect; typing 0 and Enter leaves a size of 5 at 5.
        if ((num = inputInteger.value) >= 1) ci.plotMark.size = num;
        shortMessage.set_message("Change plot size to " + ci.plotMark.size);
      }
      menu_status = Menu_status.setting;
      // Clearing key keeps an ESC that ended the input from also reaching Processing's default ESC
      // handling, which closes the sketch.
      key = 0;
      return;
    }
  } else if (menu_status == Menu_status.delayinputing) {
    if (inputInteger.keyin(key) == false) {
      if (inputInteger.halt == false) {
        int num;
        // The delay must be at least 2 ms, which matches the "> 1" shown in the menu; 0 or 1 keep
        // the old delay.
        if ((num = inputInteger.value) >= 2) ci.preview.delay_per_image = num;
        shortMessage.set_message("Change delay per image to " + ci.preview.delay_per_image + "[ms]");
      }
      menu_status = Menu_status.setting;
      key = 0;
      return;
    }
  } else if (menu_status == Menu_status.linewidthinputing) {
    if (inputInteger.keyin(key) == false) {
      if (inputInteger.halt == false) {
        int num;
        if ((num = inputInteger.value) >= 1) ci.plotMark.lineWidth = num;
        shortMessage.set_message("Change line width to " + ci.plotMark.lineWidth);
      }
      menu_status = Menu_status.setting;
      key = 0;
      return;
    }
  } else if (menu_status == Menu_status.filenameinputing) {
    if (inputString.keyin(key) == false) {
      if (inputString.halt == false) {
        String str;
        // An empty name is ignored; otherwise the export path is rebuilt in the current export
        // folder, since a null folder keeps export_folder.
        if ((str = inputString.value).length() > 0) {
          ex_file.image_filename = str;
          ex_file.set_export_information(null);
        }
        shortMessage.set_message("Change image filename to " + ex_file.image_filename);
      }
      menu_status = Menu_status.setting;
      key = 0;
      return;
    }
    // --- menu selection ----------
  } else if (menu_status == Menu_status.main) {
    // For letter keys keyCode is the uppercase character code, so 's' and 'S' both select case
    // 'S'.
    switch(keyCode) {
    case 'S':
      menu_status = Menu_status.setting;
      break;
    case 'L':
      // The chooser starts at the last import location.
      File fp = new File(im_file.import_folder);
      selectInput("Select a define stick:", "stickSelected", fp);
      break;
    case 'D':
      // Prints one line per image to the console: its index, filename and point count.
      data.show_data_list();
      break;
    case 'I':
      fp = new File(im_file.import_folder);
      selectFolder("Select a import folder:", "imfolderSelected", fp);
      break;
    case 'F':
      fp = new File(ex_file.export_folder);
      selectFolder("Select a folder to export:", "folderSelected", fp);
      break;
    case 'P':
      // Does nothing when no data is loaded.
      ci.preview.start_preview();
      break;
    case 'E':
      // Refuses with a message when no data is loaded; otherwise it starts the preview in export
      // mode.
      ex_file.start_export();
      break;
    // ESC stops a running or paused preview and clears key so the sketch keeps running; with the
    // preview stopped, key stays ESC and Processing quits, which is the menu's quit entry.
    case ESC:
      if (ci.preview.playing != PreviewMode.stop) {
        // count equals the number of images already saved, because each save comes before the step
        // to the next image.
        if (ci.preview.export_enable == true) shortMessage.set_message("Halt: exported image file : " + ci.preview.count + " files");
        ci.preview.stop_preview();
        key = 0;
      }
      break;
    // Switches between playing and pause; when the preview is stopped the space key does nothing.
    case ' ':
      if (ci.preview.playing == PreviewMode.playing) {
        ci.preview.playing = PreviewMode.pause;
      } else if (ci.preview.playing == PreviewMode.pause) {
        ci.preview.playing = PreviewMode.playing;
      }
      break;
    case LEFT:
      // Stepping by hand works only while paused and not exporting: SHIFT jumps to the first
      // image, CTRL moves 10 and a plain arrow moves 1; the moves clamp to the valid range and
      // make renderer load the new image.
      if (ci.preview.playing == PreviewMode.pause) {
        if (ci.preview.export_enable == false) {
          if      (keyStatus.shift == true) ci.preview.first_image();
          else if (keyStatus.ctrl == true)  ci.preview.prev_image(10);
          else                              ci.preview.prev_image();
        }
      }
      break;
    case RIGHT:
      // Mirrors the LEFT case: SHIFT jumps to the last image, CTRL moves 10 ahead and a plain
      // arrow moves 1, clamped at the last image.
      if (ci.preview.playing == PreviewMode.pause) {
        if (ci.preview.export_enable == false) {
          if      (keyStatus.shift == true) ci.preview.last_image();
          else if (keyStatus.ctrl == true)  ci.preview.next_image(10);
          else                              ci.preview.next_image();
        }
      }
      break;
    }
  } else if (menu_status == Menu_status.setting) {
    // Toggle and cycle keys act at once and report the new state; the digit keys 4 and 5 and the
    // letters D and N switch to an input state instead.
    switch(keyCode) {
    case 'S':
      ci.switch_enable_scale();
      shortMessage.set_message("Change window size according to scale : " + ci.enable_scale);
      break;
    case '1':
      ci.change_bg();
      shortMessage.set_message("Change background color to " + color2str(BG_color[ci.bg_color][0], BG_color[ci.bg_color][1], BG_color[ci.bg_color][2]));
      break;
    case '2':
      ci.plotMark.change_shape();
      shortMessage.set_message("Change plot type to " + ci.plotMark.get_shape());
      break;
    case '3':
      ci.plotMark.change_color();
      shortMessage.set_message("Change plot color to " + ci.plotMark.color_str());
      break;
    case '4':  // plot size
      // Input starts from the current value, so typed digits are appended to it: with a size of 5,
      // typing 2 gives 52, and a space clears the value to 0 first.
      inputInteger.start(ci.plotMark.size);
      menu_status = Menu_status.sizeinputing;
      break;
    case '5':  // line width
      inputInteger.start(ci.plotMark.lineWidth);
      menu_status = Menu_status.linewidthinputing;
      break;
    case '6':
      ci.stick.switch_enable_stick();
      shortMessage.set_message("Toggled enable line segment : " + ci.stick.enable_stick);
      break;
    case 'I':
      ci.preview.switch_enable_image();
      shortMessage.set_message("Display image with plot : " + ci.preview.enable_image);
      break;
    case 'C':
      im_file.switch_noConversion();
      shortMessage.set_message("Do not convert input data by scale :" + im_file.noConversion);
      break;
    case 'D':  // delay per image
      inputInteger.start(ci.preview.delay_per_image);
      menu_status = Menu_status.delayinputing;
      break;
    case 'E':
      ex_file.change_image_type();
      shortMessage.set_message("Change image type to " + Image_type_ext[ex_file.image_type]);
      break;
    case 'N':
      inputString.start(ex_file.image_filename);
      menu_status = Menu_status.filenameinputing;
      break;
    case 'Q':
      menu_status = Menu_status.main;
      break;
    }
    // Runs for every key in this menu, so ESC never quits from here; only Q returns to the main
    // menu.
    key = 0;
  }
}

/**
 * Stores the chosen file's own full path as import_folder, and the next chooser opens at that
 * location.
 */
public synchronized void fileSelected(File selection) {
  // selection is null when the dialog is cancelled.
  if (selection == null) return;
  im_file.read(selection.getAbsolutePath());
  im_file.import_folder = selection.getAbsolutePath();
}

/**
 * Cancelling this chooser clears the stick definitions, so segments go back to joining consecutive
 * points.
 */
public void stickSelected(File selection) {
  if (selection == null) {
    ci.stick.clearDefineStick();
    return;
  }
  ci.stick.readDefineStick(selection.getAbsolutePath());
}

/**
 * open_files keeps only the .txt entries, sorts them and reads each one.
 */
public synchronized void imfolderSelected(File selection) {
  if (selection == null) return;
  im_file.import_folder = selection.getAbsolutePath();
  File[] fileList = selection.listFiles();
  // An empty folder, or one that can't be listed, has nothing to open, and SortingFileList needs
  // at least one entry.
  if (fileList == null || fileList.length == 0) return;
  im_file.open_files(fileList);
}

/**
 * The chosen folder replaces the export folder, and the '#' filename pattern is rebuilt in it.
 */
public void folderSelected(File selection) {
  if (selection == null) return;
  ex_file.set_export_information(selection.getAbsolutePath());
  shortMessage.set_message("User select folder = " + ex_file.export_folder);
}

// --- dropped files: folders add the files they contain --------------

public synchronized void fileSelected(List<File> fs) {
  // A dropped directory adds the regular files directly inside it, one level deep, and is then
  // added itself; SortingFileList later drops the directory entries and keeps only .txt names.
  File[] fileList = new File[0];
  for (File f : fs) {
    File[] sfs;
    if (f.isDirectory() && (sfs = f.listFiles()) != null) {
      for (File sf : sfs) {
        if (sf.isFile()) fileList = (File[])append(fileList, sf);
      }
    }
    fileList = (File[])append(fileList, f);
  }
  // An empty list is returned early because SortingFileList reads fs[0].
  if (fileList.length == 0) return;
  im_file.open_files(fileList);
}

/**
 * Shown in the title line.
 */
final String Version = "3.1";
final String JapaneseFont = "Meiryo";
/**
 * Milliseconds a short message stays on screen after it was last set.
 */
final int Delay_message = 2000;
File _fp = new File("");
/**
 * The platform's path separator, used to join folder and file names.
 */
final String Separator = File.separator;

ShortMessage shortMessage;
InputInteger inputInteger;
InputString inputString;
KeyStatus keyStatus;

// --- common function --------------

public float floorN(float f, int n) {
  // Floors to n decimal places: f = 3.14159 and n = 2 give floor(314.159) = 314, and 314 / 100 =
  // 3.14.
  return parseFloat(floor(f * pow(10, n))) / pow(10, n);
}

/**
 * For example, (255, 80, 80) becomes "[255,80,80]".
 */
public String color2str(int r, int g, int b) {
  return "[" + r + "," + g + "," + b + "]";
}

// ================================
//  sorting filelist funtion
// ================================

final String[] extensionListOfImage = { "jpg", "jpeg", "gif", "tga", "png" };
/**
 * open_files passes this list, so only .txt files, in any letter case, are read from a folder or a
 * drop.
 */
final String[] extensionListOfText    = { "txt" };

// --- sorting file list using alphabet --------------

class SortingFileList {
  /**
   * Holds bare file names at first; the constructor turns the kept names into full paths.
   */
  StringList fList = new StringList();
  String path;

  // --- constructor --------------------
  // file type check and append path

  SortingFileList(File[] fs, String[] extList) {
    // Every kept name is joined to the parent folder of the first entry, so the entries are
    // expected to come from one folder, and fs must not be empty.
    path = fs[0].getParent();

    // --- store all files, skip folders --------------------

    for (int i = 0; i < fs.length; i++) {
      if (fs[i].isDirectory() == false) {
        fList.append(fs[i].getName());
      }
    }

    // --- Delete the item unmatch extension-list --------------------

    for (int i = fList.size() - 1; i >= 0; i--) {
      boolean flag = false;
      for (int j = 0; j < extList.length; j++) {
        // Both sides are uppercased, so "DATA.TXT" matches "txt".
        String ext = getExtension(fList.get(i)).toUpperCase();
        if (ext.equals(extList[j].toUpperCase())) {
          flag = true;
          break;
        }
      }
      // Non-matching names are removed; matching names become the folder path, the separator and
      // the name.
      if (flag == false) fList.remove(i);
      else                 fList.set(i, path + Separator + fList.get(i));
    }
  }  // end constructor

  // --- Get the extension from the filename, return without a period --------------------
  public String getExtension(String str) {
    // A name with no dot, or one ending in a dot, has no extension; otherwise the text after the
    // last dot is returned, so "a.b.txt" gives "txt".
    if (str.indexOf(".") == -1)             return "";
    if (str.indexOf(".") == str.length() - 1) return "";
    for (int i = str.length() - 1; i >= 0; i--) {
      if (str.charAt(i) == '.') return str.substring(i + 1);
    }
    return "";
  }

  // --- sort function --------------------
  public File[] sort() {
    // Sorts by plain string comparison of the full paths, not by number, so "10.txt" comes before
    // "2.txt".
    fList.sort();
    File[] f = new File[0];
    // expand returns an array of fList.size() slots, which the loop then fills.
    f = (File[])expand(f, fList.size());
    for (int i = 0; i < fList.size(); i++) {
      f[i] = new File(fList.get(i));
    }
    return f;
  }

  public void showFileList() {
    for (int i = 0; i < fList.size(); i++) {
      println(i + ":" + fList.get(i));
    }
  }
}

// --- compare string --------------

class CompareString {

  String number1 = "";
  String number2 = "";

  /**
   * Orders two names by the run of digits at the end of each name, with the extension removed. For
   * example, "img007.jpg" and "img12.jpg" become "007" and "12", then "7" and "12" after trimming,
   * and the shorter one is smaller, so the result is -1. Names without trailing digits both reduce
   * to "0" and compare equal.
   */
  public int compare(String str1, String str2) {

    // A null name is treated as the empty string.
    if (str1 == null) str1 = "";
    if (str2 == null) str2 = "";
    str1 = removeExtension(str1);
    str2 = removeExtension(str2);
    str1 = getNumbers(str1);
    str2 = getNumbers(str2);

    // ---- delete leading zero --------------------

    str1 = trimLeft(str1);
    str2 = trimLeft(str2);

    // ---- number character --------------------

    if (str1.equals(str2)) return  0;
    // Once leading zeros are gone, a longer digit string is a larger number; nothing is parsed, so
    // digit runs of any length compare correctly.
    if (str1.length() > str2.length()) return  1;
    if (str1.length() < str2.length()) return -1;
    // With equal lengths, digits compare by character code, which follows numeric order for '0' to
    // '9'.
    for (int i = 0; i < str1.length(); i++) {
      int n1 = str1.charAt(i);
      int n2 = str2.charAt(i);
      if (n1 > n2) return  1;
      if (n1 < n2) return -1;
    }
    return 0;
  }

  public String getExtension(String str) {

    if (str.indexOf(".") == -1) return "";
    if (str.indexOf(".") == str.length() - 1) return "";
    for (int i = str.length() - 1; i >= 0; i--) {
      if (str.charAt(i) == '.') return str.substring(i + 1);
    }
    return "";
  }

  /**
   * Cuts at the last dot, so "archive.tar.gz" becomes "archive.tar"; a name with no dot comes back
   * unchanged.
   */
  public String removeExtension(String str) {
    for (int i = str.length() - 1; i >= 0; i--) {
      if (str.charAt(i) == '.') return str.substring(0, i);
    }
    return str;
  }

  /**
   * Collects digits from the end and stops at the first non-digit, so "a1b23" gives "23" and "abc"
   * gives "".
   */
  public String getNumbers(String str) {
    String ret = "";
    for (int i = str.length() - 1; i >= 0; i--) {
      char c = str.charAt(i);
      if (c > '9' || c < '0') break;
      ret  = c + ret;
    }
    return ret;
  }

  /**
   * "0070" gives "70", while "000" and "" both give "0".
   */
  public String trimLeft(String str) {

    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) != '0') return str.substring(i);
    }
    return "0";
  }
}

// --- string split tab with float change --------------

class CsvStrings {
  /**
   * The part of the line not yet consumed, always kept ending in a tab.
   */
  String text;
  String str;
  /**
   * The current field parsed as a number, or NaN when the field is not a number.
   */
  float value;

  CsvStrings(String text) {
    set(text);
  }

  public void set(String text) {
    // The added tab ends the last field like all the others, so "a\tb" yields the fields "a" and
    // "b".
    this.text = text + "\t";
    // NaN makes is_float false until next parses a field.
    value = parseFloat("NaN");
  }

  /**
   * Returns false once no field remains. After a false return, str and value still hold the
   * previous field, so callers that skip the check read that field again; an empty line yields no
   * fields at all.
   */
  public boolean next() {
    if (text.indexOf("\t") == -1) return false;  // not found "\t"

    if (text.length() == 0)   return false;      // string == ""
    if (text.equals("\t"))    return false;      // string == "\t"

    str = text.substring(0, text.indexOf("\t"));
    // A field that is not a number parses to NaN.
    value = parseFloat(str);
    text = text.substring(text.indexOf("\t") + 1);
    return true;
  }

  public boolean is_float() {
    // NaN is the only float that is not equal to itself.
    if (value != value) return false;   // NaN
    return true;
  }
}

// --- import measured file --------------

class ImportMeasuredFile {
  /**
   * Starts at the sketch folder.
   */
  String import_folder;

  ImportMeasuredFile() {
    import_folder = sketchPath();
  }

  /**
   * Accepts only an existing file with at least two lines. The first line needs a positive scale
   * and a width and height that are at least 1 after truncation, so 0.5 fails. The first field of
   * the second line must be 0.
   */
  public boolean validation(String fname) {
    File fp = new File(fname);
    if (fp.isFile() == false) return false;

    String[] lines;
    if ((lines = loadStrings(fname)) == null) return false;

    // --- format check --------------------

    // first line and more two lines

    if (lines.length < 2) return false;

    CsvStrings csv = new CsvStrings(lines[0]);
    csv.next();  // scale
    // First field of the header: the scale.
    if (csv.is_float() == false || csv.value <= 0) return false;

    csv.next();  // x_size
    if (csv.is_float() == false || parseInt(csv.value) <= 0) return false;

    csv.next();  // y_size
    if (csv.is_float() == false || parseInt(csv.value) <= 0) return false;

    // --- second line --------------------

    csv.set(lines[1]);

    // No.
    csv.next();
    // The first data row must be numbered 0.
    if (csv.is_float() == false || parseInt(csv.value) != 0) return false;
    return true;
  }

  public OneData read(String fname) {
    return read(fname, false);
  }

  /**
   * Reads a header line of scale, width, height, filename and date, then rows of index, x, y, R, G
   * and B. Unless noConvert is set, coordinates are divided by the scale: with scale 2.0, x = 300
   * is stored as 150.
   */
  public OneData read(String fname, boolean noConvert) {

    if (validation(fname) == false) return null;
    String[] lines;
    if ((lines = loadStrings(fname)) == null) return null;

    OneData onedata = new OneData();

    // --- first line --------------------

    CsvStrings csv = new CsvStrings(lines[0]);

    csv.next();
    onedata.scale = csv.value;

    csv.next();
    onedata.org_width  = parseInt(csv.value);

    csv.next();
    onedata.org_height = parseInt(csv.value);

    csv.next();
    // An empty filename field is filled in from the file's own name at the end.
    if (csv.str.length() > 0) onedata.filename = csv.str;
    else                      onedata.filename = "";

    csv.next();
    if (csv.str.length() > 0) onedata.dateString = csv.str;
    else                      onedata.dateString = "";

    // --- more line --------------------

    for (int i = 1; i < lines.length; i++) {
      csv.set(lines[i]);

      // No.
      csv.next();
      if (parseInt(csv.value) != i - 1) {
        shortMessage.set_message("Error: データ形式が正しくない（No.が一致しない）");
        return null;
      }

      // x_coordinate
      csv.next();
      int px = parseInt(csv.value);
      // The float division is truncated toward zero: 301 / 2.0 = 150.5 is stored as 150.
      if (noConvert == false) px = parseInt(px / (float)onedata.scale);

      // y_coordinate
      csv.next();
      int py = parseInt(csv.value);
      if (noConvert == false) py = parseInt(py / (float)onedata.scale);

      // color R
      csv.next();
      int col_R = parseInt(csv.value);

      // color G
      csv.next();
      int col_G = parseInt(csv.value);

      // color B
      if (csv.next() == false) {
        shortMessage.set_message("Error: データ形式が正しくない（一行のデータ数が少ない)");
        return null;
      }
      int col_B = parseInt(csv.value);

      // Each row adds one point, with its color, to the parallel arrays.
      onedata.add_point(px, py, col_R, col_G, col_B);
    }

    File fp = new File(fname);
    if (onedata.filename.length() == 0) onedata.filename = fp.getName();     // if log information no filename -> reload filename
    return onedata;
  }
}

/**
 * Holds one image's points as parallel arrays, where index i across px, py, col_R, col_G and col_B
 * describes one point. A value of -1 in px or py marks a point that the drawing code skips.
 */
class OneData {
  String filename;
  String dateString;
  int org_width;
  int org_height;
  /**
   * Imported coordinates are divided by this value, and drawing multiplies by it again when
   * scaling is on.
   */
  double scale;
  /**
   * add_point sets this to px.length.
   */
  int num;
  int[] px = new int[0], py = new int[0], col_R = new int[0], col_G = new int[0], col_B = new int[0];

  OneData() {
    filename = "";
    org_width = 0;
    org_height = 0;
    scale = 1.0;
    num   = 0;
  }

  // --- point contorl --------------------

  public void add_point(int _px, int _py) {
    add_point(_px, _py, 0, 0, 0);
  }

  public void add_point(int _px, int _py, int _col_R, int _col_G, int _col_B) {
    // Processing's append returns a new array one element longer, so every parallel array grows in
    // step.
    px    = append(px, _px);
    py    = append(py, _py);
    col_R = append(col_R, _col_R);
    col_G = append(col_G, _col_G);
    col_B = append(col_B, _col_B);
    num = px.length;
  }

  public void delete_point() {
    px    = shorten(px);
    py    = shorten(py);
    col_R = shorten(col_R);
    col_G = shorten(col_G);
    col_B = shorten(col_B);
  }

  /**
   * expand(array, 0) gives empty arrays; num is reset first so no reader indexes the old points.
   */
  public void points_clear() {
    num = 0;
    px    = expand(px, 0);
    py    = expand(py, 0);
    col_R = expand(col_R, 0);
    col_G = expand(col_G, 0);
    col_B = expand(col_B, 0);
  }

  public void all_clear() {
    filename = "";
    org_width = 0;
    org_height = 0;
    points_clear();
  }

  /**
   * Copies the color of pixel (x, y) in img into the most recently added point. The index is x + y
   * * width, so x = 10, y = 2 in a 640-wide image reads pixel 1290; an index past the pixel array,
   * or an empty point list, changes nothing.
   */
  public void get_color(PImage img, int x, int y) {
    if (num <= 0) return;

    int idx = x + y * img.width;
    if (idx >= img.pixels.length) return;

    int c = img.pixels[idx];
    // red, green and blue return floats from 0 to 255, which parseInt truncates to int.
    col_R[num - 1] = parseInt(red(c));
    col_G[num - 1] = parseInt(green(c));
    col_B[num - 1] = parseInt(blue(c));
  }

  public String col2str(int n) {
    // Returns "" for an index at or past num.
    if (n >= num) return "";
    return color2str(col_R[n], col_G[n], col_B[n]);
  }

  public int countSkip() {
    int skip = 0;
    for (int i = 0; i < num; i++) {
      // Counts only px equal to -1.
      if (px[i] == -1) skip++;
    }
    return skip;
  }
}


// --- plot shape names --------------

final String[] plotName = {"none", "cross", "circle", "circlefill", "rect", "rectfill", "scope", "scopefill" };

/**
 * Kept as a field so the drop target stays referenced for the life of the sketch.
 */
DropTarget dropTarget;
Component component;

// --- plot instance --------------

class Plot {
  /**
   * Used as an index into plotName; 0 draws nothing.
   */
  char mode;  // plot mode
  int size;   // size
  int p_color; // color index
  int lineWidth;

  Plot() {
    // Starts with the cross mark, and the size comes from Plot_size.
    mode = 1;
    size = Plot_size;
    lineWidth = 1;
  }

  public void draw_plot(OneData data) {
    draw_plot(data, 1.0f);
  }

  /**
   * Coordinates are multiplied by the scale only when ci.enable_scale is on, undoing the division
   * made at import: a point stored as 150 with scale 2 is drawn at 300.
   */
  public void draw_plot(OneData data, float scale) {
    strokeWeight(lineWidth);
    for (int i = 0; i < data.num; i++) {
      int x = data.px[i], y = data.py[i];

      // Skipped points, marked by -1, are not drawn.
      if (x == -1 || y == -1) continue;

      if (ci.enable_scale == true && scale != 1.0f) {
        x = (int)(x * scale);
        y = (int)(y * scale);
      }
      plot(x, y);
    }
    // Resets the stroke weight so later drawing is not affected by lineWidth.
    strokeWeight(1);
  }

  /**
   * Cycles modes 1 to 7 and wraps back to 1, so cycling never returns to "none".
   */
  public void change_shape() {
    mode++;
    if (mode >= plotName.length) mode = 1;
  }

  public String get_shape() {
    return plotName[mode];
  }

  /**
   * Cycles through the three rows of Plot_color.
   */
  public void change_color() {
    p_color++;  
    if (p_color > Plot_color.length - 1) p_color = 0;
  }

  public void plot(int x, int y) {
    // Every mark uses the current plot color for its outline; only the filled variants set a fill.
    stroke(red(), green(), blue());
    noFill();
    switch (mode) {
    case 0:
      break;
    case 1: // cross
      cross(x, y);
      break;
    case 2: // circle
      circle(x, y);
      break;
    case 3: // filled circle
      fill(red(), green(), blue());
      circle(x, y);
      break;
    case 4: // square
      rectangle(x, y);
      break;
    case 5: // filled square;
      fill(red(), green(), blue());
      rectangle(x, y);
      break;
    case 6: // scope
      cross(x, y, true);
      circle(x, y);
      break;
    case 7: // filled scope
      fill(red(), green(), blue());
      cross(x, y, true);
      circle(x, y);
      break;
    // An unknown mode is reset to 0, and that mode draws nothing.
    default:
      mode = 0;
      break;
    }
  }

  public void cross(int x, int y) {
    cross(x, y, false);
  }

  /**
   * Each arm reaches size pixels from the center, doubled for the scope marks: with size 5, the
   * large cross runs from x - 10 to x + 10.
   */
  public void cross(int x, int y, boolean large) {
    int s = size;
    if (large) s *= 2;
    line(x - s, y, x + s, y);
    line(x, y - s, x, y + s);
  }

  public void circle(int x, int y) {
    // The diameter is 2 * size, so size is the radius.
    ellipse(x, y, size * 2, size * 2);
  }

  public void rectangle(int x, int y) {
    // CENTER mode puts the square's center at (x, y); its side is size, which is half the circle's
    // diameter.
    rectMode(CENTER);
    rect(x, y, size, size);
  }

  /**
   * The compound assignments multiply an int by a float and truncate the result: x0 = 151 with
   * scale 1.5 gives 226.
   */
  public void stick(int x0, int y0, int x1, int y1, float scale) {
    if (scale != 1.0f) {
      x0 *= scale; x1 *= scale;
      y0 *= scale; y1 *= scale;
    }
    noFill();
    line(x0, y0, x1, y1);
  }

  public String color_str() {
    return color2str(red(), green(), blue());
  }

  /**
   * Reads the current row of Plot_color; green and blue below work the same way.
   */
  public int red() {
    return Plot_color[p_color][0];
  }

  public int green() {
    return Plot_color[p_color][1];
  }

  public int blue() {
    return Plot_color[p_color][2];
  }
}


// --- long line instance --------------

class Stick {
  /**
   * Filled by readDefineStick, one six-int row per segment; a length of zero switches draw_stick
   * to joining consecutive points.
   */
  int[][] define_stick;
  boolean enable_stick;

  Stick() {
    // Starts out as the shared empty Define_stick array.
    define_stick = Define_stick;
    enable_stick = false;
  }

  public void clearDefineStick() {
    // expand to length 0 leaves an empty array.
    define_stick = (int[][])expand(define_stick, 0);
  }

  /**
   * Two passes: every line is validated before any row is built, so a bad file leaves the previous
   * definitions in place and shows an error. On success the new rows replace the old ones and line
   * drawing is turned on.
   */
  public void readDefineStick(String fname) {
    int[][] def_stick = new int[0][];
    String[] lines;

    // --- finename error report --------------------

    if ((lines = loadStrings(fname)) == null) {
      shortMessage.set_message("Can't read define_stick file");
      return;
    }

    // --- format check int&=>0, six element --------------------

    for (int i = 0; i < lines.length; i++) {
      CsvStrings csv = new CsvStrings(lines[i]);
      for (int j = 0; j < 6; j++) {
        // Each of the first six fields must exist, be numeric and be at least 0 after truncation;
        // an empty line fails at its first field.
        if (csv.next() == false || csv.is_float() == false || parseInt(csv.value) < 0) {
          shortMessage.set_message("Error: format error (not integer or negative)");
          return;
        }
      }
      // A seventh field rejects the file.
      if (csv.next() == true) {
        shortMessage.set_message("Error: format error (too much, 6 parameters)");
        return;
      }
    }

    // --- make array --------------------

    for (int i = 0; i < lines.length; i++) {
      int[] onedef = new int[6];
      CsvStrings csv = new CsvStrings(lines[i]);
      for (int j = 0; j < 6; j++) {
        csv.next();
        onedef[j] = parseInt(csv.value);
      }

      if (onedef[0] < 0 || onedef[1] < 0) {
        shortMessage.set_message("Error: format error (Start and End must be large equal 0)");
        return;
      }
      // Color components above 255 reject the file; the negative case was already rejected in the
      // first pass.
      if (onedef[2] > 255 || onedef[3] > 255 || onedef[4] > 255) {
        shortMessage.set_message("Error: format error (color code must be 0 - 255)");
        return;
      }
      def_stick = (int[][])append(def_stick, onedef);
    }

    // Definitions are replaced only after every row has passed.
    define_stick = def_stick;
    shortMessage.set_message("Imported define_stick file :" + define_stick.length + " data");
    enable_stick = true;
  }

  public void draw_stick(OneData data) {
    draw_stick(data, 1.0f);
  }

  public void draw_stick(OneData data, float scale) {
    // define_stick row: start, end, R, G, B, weight

    if (enable_stick == false) return;
    // With no definitions, each point is joined to the next one in the plot color and line width.
    // A segment with a skipped end is left out, so for points 0, 1 and 2 where point 1 is skipped,
    // nothing is drawn.
    if (define_stick.length == 0) {
      int x0, x1, y0, y1;
      stroke(ci.plotMark.red(), ci.plotMark.green(), ci.plotMark.blue());
      strokeWeight(ci.plotMark.lineWidth);
      for (int i = 0; i < data.num - 1; i++) {
        x0 = data.px[i]; y0 = data.py[i];
        x1 = data.px[i + 1]; y1 = data.py[i + 1];
        if (x0 == -1 || y0 == -1 || x1 == -1 || y1 == -1) continue;
        // Coordinates are scaled only when window scaling is on, matching draw_plot.
        if (ci.enable_scale == true && scale != 1.0f) ci.plotMark.stick(x0, y0, x1, y1, scale);
        else                                          ci.plotMark.stick(x0, y0, x1, y1, 1.0f);
      }
    } else {
      for (int i = 0; i < define_stick.length; i++) {
        int start = define_stick[i][0];
        int  end  = define_stick[i][1];
        int r = define_stick[i][2];
        int g = define_stick[i][3];
        int b = define_stick[i][4];
        int weight = define_stick[i][5];

        // Rows whose start or end index reaches past this image's points are skipped, so one
        // definition file can serve images that have fewer points.
        if (start >= data.num || end >= data.num) continue;
        int x0 = data.px[start], y0 = data.py[start];
        int x1 = data.px[end], y1 = data.py[end];
        if (x0 == -1 || y0 == -1 || x1 == -1 || y1 == -1) continue;

        // Each defined segment sets its own color and weight before it is drawn.
        stroke(r, g, b);
        strokeWeight(weight);

        if (ci.enable_scale == true && scale != 1.0f) ci.plotMark.stick(x0, y0, x1, y1, scale);
        else                                          ci.plotMark.stick(x0, y0, x1, y1, 1.0f);
      }
    }
    // Resets the stroke weight for the drawing that follows.
    strokeWeight(1);
  }

  public void switch_enable_stick() {
    enable_stick = !enable_stick;
  }
}


// --- preview menu screen --------------

class MenuScreen {
  /**
   * x and y are the text cursor: each display call draws at y and then moves y down; dx is the
   * offset of the description from the key label.
   */
  int x, y, dx, dy;

  MenuScreen(int x0, int y0, int dx0, int dy0) {
    x = x0;
    y = y0;
    dx = dx0;
    dy = dy0;
  }

  public void display_title(String title, int r, int g, int b) {
    fill(r, g, b);
    textSize(28);
    // Drawn in the color passed in, at size 28, followed by the version string.
    text(title + " (@example_user) Ver." + Version, x, y);
    y += dy;
  }

  public void display_subtitle(String subtitle) {
    textSize(18);
    text(subtitle, x, y);
    y += dy;
  }

  public void text_color(TextColor col) {
    // Red is the default color, and the two later tests switch it to yellow for option or white
    // for input.
    fill(255, 80, 80);
    if (col == TextColor.option) fill(255, 255, 0);
    if (col == TextColor.input)  fill(255, 255, 255);
  }

  /**
   * Draws the key label at x and its description at x + dx on the same line.
   */
  public void display_menu(String keyStr, String description) {
    textSize(24);
    text(keyStr, x, y);
    text(": " + description, x + dx, y);
    y += dy;
  }

  public void display_keyInputPrompt(String prompt) {
    fill(255, 80, 80);
    textSize(24);
    // Shows the integer being typed when that input is active, otherwise the string being typed.
    if (inputInteger.inputing_now == true) {
      text(prompt + " = " + inputInteger.value, x, y);
    } else if (inputString.inputing_now == true) {
      text(prompt + " = " + inputString.value, x, y);
    }
    y += dy;
  }

  public void display_note(String note) {
    textSize(16);
    fill(255, 255, 255);
    text(note, x, y);
    // Notes advance a fixed 20 pixels rather than dy.
    y += 20;
  }
}

// --- integer input instance --------------

class InputInteger {
  /**
   * True from start until Enter or ESC ends the input.
   */
  boolean inputing_now;
  /**
   * Set by ESC so the caller discards the value.
   */
  boolean halt;
  int value;

  InputInteger() {
    inputing_now = false;
    halt = false;
    value = 0;
  }

  public void start() {
    start(0);
  }

  public void start(int init) {
    inputing_now = true;
    halt = false;
    value = init;
  }

  public void end() {
    inputing_now = false;
    // Ending the input clamps the value to be non-negative.
    if (value < 0) value = 0;
  }

  // exit if inputed enter key

  public boolean keyin(char c) {
    // Subtracting '0' maps the digit characters to 0 to 9; any other character falls outside that
    // range.
    int code = c - '0';
    if (code >= 0 && code <= 9) {
      // Appends a digit in base 10: a value of 5 followed by the key 3 gives 53.
      value = value * 10 + code;
    } else if (c == BACKSPACE) {
      // Backspace drops the last digit: 53 becomes 5.
      value /= 10;
    } else if (c == ENTER) {
      end();
    } else if (c == ' ') {
      // A space clears the value to 0 instead of adding anything.
      value = 0;
    } else if (c == ESC) {
      halt = true;
      end();
      shortMessage.set_message("Canceled");
    }
    // true means the input is still open.
    return inputing_now;
  }
}

// --- string input instance --------------

class InputString {
  boolean inputing_now;
  boolean halt;
  String value;

  InputString() {
    inputing_now = false;
    halt = false;
    value = "";
  }

  public void start() {
    start("");
  }

  public void start(String init) {
    inputing_now = true;
    halt = false;
    value = init;
  }

  public void end() {
    inputing_now = false;
  }

  // exit if inputed enter key

  public boolean keyin(char c) {
    // Only letters, digits, '-', '(' and ')' are appended; any other printable character, such as
    // '.' or '_', is ignored.
    boolean err = true;
    if (c >= 'a' && c <= 'z')        err = false;
    else if (c >= 'A' && c <= 'Z')   err = false;
    else if (c >= '0' && c <= '9')   err = false;
    else if (c == '-' || c == '(' || c == ')')    err = false;

    if (err == false)              value += c;
    else if (c == BACKSPACE) {
      // Backspace on an empty value does nothing.
      if (value.length() > 0)  value = value.substring(0, value.length() - 1);
    } else if (c == ENTER) {
      end();
    } else if (c == ' ') {
      // A space clears the whole value; it is never inserted.
      value = "";
    } else if (c == ESC) {
      halt = true;
      end();
      shortMessage.set_message("Canceled");
    }
    return inputing_now;
  }
}

// --- shift, ctrl key status --------------

class KeyStatus {
  /**
   * Updated by keyPressed and keyReleased; keyPressed reads shift and ctrl for arrow stepping, and
   * post_process reads shift to slow playback.
   */
  boolean shift, ctrl, right, left;

  KeyStatus() {
    shift = right = left = false;
    ctrl = false;
  }

  /**
   * Compares keyCode with Processing's SHIFT, CONTROL, RIGHT and LEFT constants.
   */
  public void push(int kc) {
    switch (kc) {
    case SHIFT:
      shift = true;
      break;
    case CONTROL:
      ctrl = true;
      break;
    case RIGHT:
      right = true;
      break;
    case LEFT:
      left = true;
      break;
    }
  }

  public void release(int kc) {
    switch (kc) {
    case SHIFT:
      shift = false;
      break;
    case CONTROL:
      ctrl = false;
      break;
    case RIGHT:
      right = false;
      break;
    case LEFT:
      left = false;
      break;
    }
  }
}

// --- shot message instance --------------

class ShortMessage {
  /**
   * millis() at the moment the last message was set.
   */
  private int start;
  private String message;

  ShortMessage() {
    start = millis();
    message = "";
  }

  public void clear() {
    message = "";
  }

  public void set_message(String str) {
    set_message(str, false);
  }

  /**
   * noconsole suppresses the console echo; renderer uses it because it sets the filename message
   * on every frame.
   */
  public void set_message(String str, boolean noconsole) {
    message = str;
    if (noconsole == false) println(str);
    // Restarts the display timer, so each new message is shown for the full Delay_message.
    start = millis();
  }

  public void display_short_message(int x, int y) {
    // Draws the message only within Delay_message ms of the last set; renderer sets it every
    // frame, so it stays visible throughout the preview.
    if (millis() - start < Delay_message) {
      fill(200, 200, 200);
      textSize(16);
      text(message, x, y);
    }
  }
}

public void drop_init() {

  // The cast assumes the default renderer, whose native surface is an AWT component.
  component = (Component)surface.getNative();

  // The listener's drag callbacks are empty; only drop does any work.
  dropTarget = new DropTarget(component, new DropTargetListener() {
    public void dragEnter(DropTargetDragEvent dtde) {
    }
    public void dragOver(DropTargetDragEvent dtde) {
    }
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    public void dragExit(DropTargetEvent dte) {
    }
    public void drop(final DropTargetDropEvent dtde) {
      // The drop is accepted as copy or move before its data is read.
      dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
      Transferable trans = dtde.getTransferable();

      List<File> fileNameList = null;
      // Only a file list is handled; other dropped data, or a failed read, leaves the list null
      // and the drop is ignored.
      if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        try {
          fileNameList = (List)trans.getTransferData(DataFlavor.javaFileListFlavor);
        }
        catch (UnsupportedFlavorException e) {
        }
        catch (IOException e) {
        }
      }
      if (fileNameList == null) return;

      // Calls the synchronized List overload, so handling the drop waits for any draw call in
      // progress.
      fileSelected(fileNameList);
    }
  }
  );
}

// --- defaul plot information --------------

final int[][] BG_color = { {255, 255, 255}, {0, 0, 0}, {128, 128, 128} };
/**
 * Default plot mark size in pixels, used by Plot's constructor.
 */
final int  Plot_size = 5;
/**
 * Rows are RGB colors indexed by Plot.p_color.
 */
final int[][] Plot_color      = { {255, 80, 80}, {255, 255, 255}, {0, 0, 0} };
/**
 * The empty default for Stick.define_stick, which means segments join consecutive points.
 */
final int[][] Define_stick  = new int[0][];
/**
 * Default prefix of exported image names; the '#' run and the extension are added after it.
 */
final String Image_filename = "merged-";
/**
 * saveFrame chooses the image format from this extension.
 */
final String[] Image_type_ext = { ".jpg", ".png", ".tif", ".tga" };
/**
 * Default milliseconds each image stays on screen in the preview.
 */
final int Delay_preview_per_image = 100;
/**
 * Milliseconds waited after an image loads before it is saved during export.
 */
final int Delay_export_per_image = 10;
/**
 * Longer wait before the final image is saved and the export ends.
 */
final int Delay_export_after  = 50;

class Preview {
  /**
   * count is the index of the current image; resized false means renderer must load that image and
   * size the window on its next call.
   */
  PreviewMode playing;
  boolean resized, enable_image, export_enable;
  int count, delay_time, delay_per_image;

  Preview() {
    playing   = PreviewMode.stop;
    count     = 0;
    export_enable = false;
    delay_time = millis();
    delay_per_image = Delay_preview_per_image;
    enable_image = true;
    resized = false;
  }

  public void switch_enable_image() {
    enable_image = !enable_image;    
  }

  public void start_preview() {
    start_preview(false);
  }

  public void start_preview(boolean ex) {
    // Does nothing without data; otherwise playback restarts from image 0, and ex chooses export
    // mode.
    if (data == null || data.num <= 0) return;
    playing  = PreviewMode.playing;
    resized  = false;
    count     = 0;
    export_enable = ex;
  }

  public void stop_preview() {
    playing = PreviewMode.stop;
    count    = 0;
    export_enable = false;
  }

  public void prev_image() {
    prev_image(1);
  }

  public void prev_image(int n) {
    // Clamped at 0; resized is cleared so renderer loads the new image.
    count -= n;
    if (count < 0) count = 0;
    resized = false;
  }

  public void next_image() {
    next_image(1);
  }

  public void next_image(int n) {
    count += n;
    // Clamped to the last image: with 5 images and count 3, next_image(10) gives 4.
    if (count >= data.num) count = data.num - 1;
    resized = false;
  }

  public void first_image() {
    count = 0;
    resized = false;
  }

  public void last_image() {
    count = data.num - 1;
    resized = false;
  }

  public void set_timer() {
    delay_time = millis();
  }

  /**
   * Runs after renderer on each frame and decides whether to step to the next image. set_timer
   * runs after each load, so a step or a save happens on a later frame, after the marks have been
   * drawn. In the preview the pause test comes after the timing test, so resuming after a long
   * pause steps at once.
   */
  public void post_process(Data data) {
    if (resized == false) return;
    if (playing  == PreviewMode.stop)    return;
    int past_time = millis() - delay_time;

    // count over the data.num

    if (count + 1 >= data.num) {
      if (export_enable == false) {
        playing = PreviewMode.pause;
        return;
      }
      else {
        if (past_time < Delay_export_after) return;
        // frameCount is overwritten with the image index so saveFrame fills the '#' run with it:
        // count 7 with four '#' gives merged-0007.
        frameCount = count;
        saveFrame(ex_file.fullpathname);
        shortMessage.set_message("Exported image file : " + data.num + " files");
        stop_preview();
      }
    } else {
      if (export_enable == false) {
        if (keyStatus.shift == true) {
          // Holding SHIFT slows playback to five times the delay: 100 ms becomes 500 ms.
          if (past_time < (delay_per_image * 5)) return;
        } else {
          if (past_time < delay_per_image) return;
        }
        if (playing == PreviewMode.pause) return;
      } else {
        if (past_time < Delay_export_per_image) return;
        frameCount = count;
        saveFrame(ex_file.fullpathname);
      }
      // Stepping clears resized, so the next frame loads the next image.
      next_image();
    }
  }
}

class CurrentImage {
  PImage img;
  String fullpathname;
  Preview preview;
  Stick stick;
  /**
   * bg_color indexes BG_color; org_width and org_height hold the current image's size before
   * scaling.
   */
  int bg_color, org_width, org_height, f_no, filter_no;
  File[] files;
  boolean enable_scale;
  Plot plotMark;

  CurrentImage() {
    img = null;
    fullpathname = null;
    preview  = new Preview();
    stick  = new Stick();
    bg_color  = 0;
    org_width  = -1; 
    org_height = -1;
    // Scaling starts out on, so coordinates divided at import are multiplied back when drawn.
    enable_scale  = true;
    plotMark = new Plot();
  }

  public void renderer(Data data) {
    // The current image is the one Preview.count points to.
    int index = preview.count;
    if (data.body[index] == null) return;

    int w, h;
    org_width = w = data.body[index].org_width;
    org_height = h = data.body[index].org_height;

    double scale = data.body[index].scale;

    // The window is scaled only when scaling is on: 400 x 300 with scale 2 becomes 800 x 600.
    if (enable_scale == true && scale != 1.0) {
      w = (int)(org_width  * scale);
      h = (int)(org_height * scale);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  preview image only load and resize (once)
    // - - - - - - - - - - - - - - - - - - - - - - - - - - -

    if (preview.resized == false) {

      // --- image file or noimage color --------------------

      if (preview.enable_image == true) {
        // Image names are resolved against the folder of the merged data file.
        File fp = new File(data.src_fullpath + Separator + data.body[index].filename);
        PImage img0 = null;
        // A missing file or a failed load leaves img null, and the background color is drawn
        // instead.
        if (fp.isFile() && (img0 = loadImage(fp.getAbsolutePath())) != null) {
          if (enable_scale == true && scale != 1.0) img0.resize(w, h);
        }
        img  = img0;
      } else {
        img = null;
      }

      // --- fit window to image, plus status bar in preview ----------

      if (width != w || height != h) {
        // Export leaves out the 40-pixel status bar because saveFrame captures the whole window;
        // the preview adds it, so an 800 x 600 image gives an 800 x 640 window.
        if (ci.preview.export_enable == true) surface.setSize(w, h);
        else                                  surface.setSize(w, h + 40);
        surface.setVisible(true);
      }

      // --- loading image process complete --------------------

      preview.resized = true;
      // The background is cleared only when there is no image to cover the window.
      if (img == null) background(BG_color[bg_color][0], BG_color[bg_color][1], BG_color[bg_color][2]);
      preview.set_timer();
      if (ci.preview.export_enable == false) {
        fill(72, 72, 72);
        rect(0, height - 40, width, 40);
        // Passes noconsole as true, so the per-frame filename message is not printed.
        shortMessage.set_message(ci.preview.count + ":" + data.body[index].filename, true);
      }

      // - - - - - - - - - - - - - - - - - - - - - - - - - - -
      //  normal draw loop
      // - - - - - - - - - - - - - - - - - - - - - - - - - - -

    } else {
      // On every later frame the status bar is repainted and the marks are drawn again.
      if (ci.preview.export_enable == false) {
        fill(72, 72, 72);
        rect(0, height - 40, width, 40);
        shortMessage.set_message(ci.preview.count + ":" + data.body[index].filename, true);
      }
      
      if (preview.enable_image == true && img != null) {
        image(img, 0, 0);
      }

      // Segments are drawn before marks, so marks sit on top of the lines.
      ci.stick.draw_stick(data.body[index], (float)scale);
      ci.plotMark.draw_plot(data.body[index], (float)scale);
    }
  }

  /**
   * Loads or draws the current image first, then lets post_process decide whether to step.
   */
  public void play(Data data) {
    if (preview.playing != PreviewMode.stop) {
      renderer(data);
      preview.post_process(data);
    }
  }

  /**
   * Cycles through the three rows of BG_color.
   */
  public void change_bg() {
    bg_color++;
    if (bg_color >= BG_color.length) bg_color = 0;
  }

  public void switch_enable_scale() {
    enable_scale = !enable_scale;
  }
}

// --- data instance --------------

class Data {

  /**
   * The number of images read; ImportFile.read sets it after filling body.
   */
  private int num;
  /**
   * One OneData per line of the merged file.
   */
  OneData[] body;

  /**
   * Folder of the merged file, used to find the image files.
   */
  String src_fullpath;

  Data() {
    body  = new OneData[0];
    src_fullpath = "";
    num = 0;
  }

  /**
   * Resizes body to n and fills every slot with a new OneData, so nothing from the previous import
   * survives; num goes back to 0 until the caller sets it. An array of the wrong length is emptied
   * and reported as a failure.
   */
  public boolean reallocate(int n) {

    if (body.length != n) {
      body = (OneData[])expand(body, n);
      if (body.length != n) {
        shortMessage.set_message("Error: Can't allocate memory");

        body = (OneData[])expand(body, 0);
        num = 0;
        return false;
      }
    }
    for (int i = 0; i < n; i++) {
      body[i] = new OneData();
    }
    src_fullpath = "";
    num = 0;
    return true;
  }

  public void show_data_list() {
    if (data.num <= 0) return;

    // Prints each image's filename and point count.
    for (int i = 0; i < data.num; i++) {
      println(i + ":" + body[i].filename + " " + body[i].num + "data");
    }
  }
}

class ImportFile {
  /**
   * Starting location for the import and stick choosers.
   */
  String import_folder;
  /**
   * Path of the last merged file read successfully.
   */
  String fullpathname;
  boolean noConversion;

  ImportFile() {
    import_folder = sketchPath();
    fullpathname = null;
    noConversion = false;
  }

  public void open_files(File[] fileList) {
    // Filters to .txt entries and sorts them by path before reading.
    SortingFileList sortingFileList = new SortingFileList(fileList, extensionListOfText);
    fileList = sortingFileList.sort();
    for (int i = 0; i < fileList.length; i++) {
      read(fileList[i].getAbsolutePath());
    }
  }

  public void switch_noConversion() {
    noConversion = !noConversion;    
  }

  /**
   * Checks every line before anything is read. Each line needs a filename, a positive scale (a
   * 14-character field before it is skipped), and a width and height of at least 1. Then come a
   * point count and that many x/y pairs, each at least -1 after truncation. A count field that is
   * not a number truncates to 0 pairs, and fields after the pairs are ignored.
   */
  public boolean validation(String fname) {
    String[] lines;
    if ((lines = loadStrings(fname)) == null)   return false;

    for (int i = 0; i < lines.length; i++) {
      CsvStrings csv = new CsvStrings(lines[i]);
      csv.next();                                     // filename
      csv.next();                                     // scale    
      // A 14-character field in the scale position is passed over, and the next field is taken as
      // the scale.
      if (csv.str.length() == 14) csv.next();         // if scale is Date format  
      if (csv.is_float() == false || csv.value <= 0) return false;

      csv.next();
      if (csv.is_float() == false || parseInt(csv.value) <= 0) return false;

      csv.next();
      if (csv.is_float() == false || parseInt(csv.value) <= 0) return false;

      // header fields checked, read number of plot

      csv.next();
      int num = parseInt(csv.value);

      // read num point

      for (int j = 0; j < num; j++) {
        if (csv.next() == false) return false;
        if (csv.is_float() == false || parseInt(csv.value) < -1) return false;

        if (csv.next() == false) return false;
        if (csv.is_float() == false || parseInt(csv.value) < -1) return false;
      }
    }
    return true;
  }

  /**
   * One line of the file becomes one image; a file that fails validation leaves the current data
   * untouched.
   */
  public boolean read(String fname) {
    String[] lines;
    if (validation(fname) == false) return false;
    if ((lines = loadStrings(fname)) == null) return false;
    fullpathname = fname;

    // reallocate discards the previous data set, so each successful read replaces whatever was
    // imported before. With several files, only the last valid one in sorted order remains. A
    // running preview goes back to the first image, as its index may be past the new set's end.
    if (data.reallocate(lines.length) == false)     return false;
    ci.preview.first_image();

    for (int i = 0; i < lines.length; i++) {
      CsvStrings csv = new CsvStrings(lines[i]);
      csv.next();
      // The image filename, resolved later against the folder of the merged file.
      data.body[i].filename = csv.str;

      csv.next();

      // if scale is Date format

      if (csv.str.length() == 14) csv.next();

      data.body[i].scale = csv.value;

      csv.next();
      data.body[i].org_width = parseInt(csv.value);

      csv.next();
      data.body[i].org_height = parseInt(csv.value);

      csv.next();
      int num = parseInt(csv.value);

      for (int j = 0; j < num; j++) {
        csv.next();
        int x = parseInt(csv.value); 
        // Coordinates are divided by the scale unless noConversion is set: x = 300 with scale 1.5
        // is stored as 200.
        if (noConversion == false) x = parseInt(x / (float)data.body[i].scale);

        csv.next();
        int y = parseInt(csv.value);
        if (noConversion == false) y = parseInt(y / (float)data.body[i].scale);

        // Points from this format get the color 0, 0, 0.
        data.body[i].add_point(x, y);  // add plot
      }
      data.body[i].num = num;
    }
    data.num = lines.length;
    File fp = new File(fullpathname);
    data.src_fullpath = fp.getParent();
    // order10 is the digit count of data.num with a floor of 4: 12345 images give 4 + 1 = 5 '#'
    // characters, and 250 images give 4.
    ex_file.order10 = parseInt(log(data.num) / log(10)) + 1;
    if (ex_file.order10 < 4) ex_file.order10 = 4;
    // The export folder is reset to the data folder on every import, replacing any folder chosen
    // earlier with [F].
    ex_file.set_export_information(data.src_fullpath);

    shortMessage.set_message("Data imported: " + fullpathname + " " + data.num + " lines");
    return true;
  }
}

class ExportFile {
  String export_folder;
  String image_filename;
  /**
   * Number of '#' characters in the export name, which is also the zero-padded width of the frame
   * number.
   */
  int order10;
  String fullpathname;
  /**
   * Index into Image_type_ext.
   */
  int image_type;

  ExportFile() {
    export_folder = sketchPath();
    order10 = 4;
    image_type = 0;
    image_filename = Image_filename;
    set_export_information(null);
  }

  /**
   * Builds the export name as folder, prefix, order10 '#' characters and extension, such as
   * merged-####.jpg in the export folder. A null folder keeps the current one, and order10 is
   * raised to at least 3.
   */
  public void set_export_information(String ex_folder) {
    if (order10 < 3) order10 = 3;
    String format = "";
    for (int i = 0; i < order10; i++) format += "#";
    if (ex_folder != null) export_folder = ex_folder;
    
    File f = new File(export_folder, image_filename + format + Image_type_ext[image_type]); 
    fullpathname = f.getAbsolutePath();
  }

  public void start_export() {
    if (data.num == 0) {
      shortMessage.set_message("Export aborted : No data");
      return;
    }
    shortMessage.clear();
    // The export runs through the preview loop, with post_process saving each frame.
    ci.preview.start_preview(true);
  }

  /**
   * Cycles through the four extensions and rebuilds the export path with the new one.
   */
  public void change_image_type() {
    image_type++;  
    if (image_type >= Image_type_ext.length) image_type = 0;
    set_export_information(null);
  }
}

public static void main(String[] passedArgs) {
  // The first argument names the sketch class to launch; any arguments passed in follow it.
  String[] appletArgs = new String[] { "gokuraku_visualize" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
