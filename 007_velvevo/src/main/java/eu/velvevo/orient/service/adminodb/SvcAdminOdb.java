/*
 * Admin service that creates dialogs and builds the file used for automatic database checks.
 * setCheckDbAutoFilePath turns the configured path template into a java.util.Formatter pattern and
 * records in flags which placeholders it held. getCheckAutoFile later fills that pattern to create
 * the file. getCheckAutoFile returns null when no path is configured.
 */
package eu.velvevo.orient.service.adminodb;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.service.SvcDbDriverBase;

import java.io.File;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Random;

public class SvcAdminOdb extends SvcDbDriverBase {


  public static final String COUNTER = "[counter]";
  public static final String RANDOM = "[random]";
  public static final String DATETIME = "[dateTime]";

  protected boolean fCheckDbAutoCounter;
  protected boolean fCheckDbAutoDate;
  protected boolean fCheckDbAutoRandom;
  protected String fCheckDbAutoFilePath;
  protected String fBackupPath;

  public synchronized File getCheckAutoFile(final SvcAdminOdbDialog pDialog) throws Exception {
    File vFile = null;
    // With a counter or random placeholder, the counter is incremented and the name rebuilt until
    // no existing file matches. The method is synchronized, so concurrent calls on this service do
    // not race for the same name.
    if (fCheckDbAutoCounter || fCheckDbAutoRandom) {
      int vCounter = 0;
      do {
        vCounter ++;
        final Calendar vCal = Calendar.getInstance();
        // Argument 1 is the calendar, 2 the counter and 3 the random value (0 without a random
        // placeholder). For example, "chk_[counter].txt" becomes "chk_%2$s.txt" and gives
        // chk_1.txt, or chk_2.txt if chk_1.txt exists.
        vFile = new File(new Formatter().format(fCheckDbAutoFilePath,vCal, vCounter, fCheckDbAutoRandom?new Random(vCal.getTimeInMillis()).nextInt():0).out().toString());
      }while(vFile.exists());
      vFile.createNewFile();
    } else if (fCheckDbAutoDate) {
      vFile = new File(new Formatter().format(fCheckDbAutoFilePath, Calendar.getInstance()).out().toString());
      if (!vFile.exists()) {
        vFile.createNewFile();
      }
    } else if (fCheckDbAutoFilePath != null) {
      vFile = new File(fCheckDbAutoFilePath);
      if (!vFile.exists()) {
        vFile.createNewFile();
      }
    }
    return vFile;
  }

  public String getBackupPath() {
    return fBackupPath;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminOdbDialog(this);
  }

  public void setCheckDbAutoFilePath(final String pCheckDbAutoFilePath) {
    if (pCheckDbAutoFilePath == null || pCheckDbAutoFilePath.length() == 0) {
      fCheckDbAutoFilePath = null;
      fCheckDbAutoDate = false;
      fCheckDbAutoCounter = false;
      fCheckDbAutoRandom = false;
    }else {
      fCheckDbAutoFilePath = pCheckDbAutoFilePath;
      fCheckDbAutoDate = pCheckDbAutoFilePath.contains(DATETIME);
      if (fCheckDbAutoDate) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(DATETIME, "%1$tF_%1$tH-%1$tM-%1$tS");
      }
      fCheckDbAutoCounter = pCheckDbAutoFilePath.contains(COUNTER);
      if (fCheckDbAutoCounter) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(COUNTER, "%2$s");
      }
      fCheckDbAutoRandom = pCheckDbAutoFilePath.contains(RANDOM);
      if (fCheckDbAutoRandom) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(RANDOM, "%3$s");
      }
    }
  }

  public void setBackupPath(final String pBackupPath) {
    fBackupPath = pBackupPath;
  }

}
