/*
 * Command-line tool that merges a store directory's .restore files per shard. It sorts the
 * directory listing and parses each restore file name into a base name, a shard number and a
 * timestamp suffix. It groups absolute paths by shard in storeFiles, and CompressShard writes each
 * shard's files, in descending name order, into one .tmp file. Only after every shard compresses
 * are the originals moved into a timestamped backup directory, and then each .tmp file is renamed
 * to its final name.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.util.Msg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StackFilesCompress {
  /**
   * Restore file paths indexed by shard number; with single-shard names every path goes to index
   * 0.
   */
  private static List<List<String>> storeFiles = new ArrayList<List<String>>();
  /**
   * Set by -b, otherwise <store_directory>/backup; the directory actually used gets
   * _<milliseconds> appended.
   */
  private static File backupDirectory = null;
  private final static String COMMAND_NAME = "lv-store-vacuum";

  /**
   * Prints the syntax and exits with status -1, so no caller continues past it.
   */
  private static void usage() {   
    log(Msg.format("{0} -d <store_directory> [options]", COMMAND_NAME));
    log("options:");
    log("    -b <backup_directory> - The path name where old restore files will be moved to. Default: <store_directory>/back_TS");
    System.exit(-1);
  }

  public static void main(String[] args) {
    if (args.length == 0) {
      log("You must supply the path name to the tables persistent data store directory");
      usage();
    }
    String storePath = null;
    // The options -d and -b consume the next argument; unrecognized arguments are ignored.
    for (int i = 0; i < args.length; i++) {
      if (args[i].trim().equals("-d")) {
        if (args.length <= i + 1) {
          usage();
        }
        storePath = args[++i];
      } else if (args[i].trim().equals("-b")) {
        if (args.length <= i + 1) {
          usage();
        }
        backupDirectory = new File(args[++i]);
      } else if (args[i].trim().equals("-h") || args[i].trim().equals("-?") || args[i].trim().equals("--help")) {
        usage();
      } 
    }
    if (storePath == null) {
      log("You must supply the path name to the tables persistent data store directory");
      usage();
    }
    
    File dbFolder = new File(storePath);
    if (!dbFolder.exists()) {
      log(Msg.format("Store directory doesnt exist: {0}", storePath));
      System.exit(-1);
    }
    if (!dbFolder.canWrite()) {
      log(Msg.format("Store directory isnt writtable: {0}", storePath));
      System.exit(-1);
    }
    
    if (backupDirectory==null) {
    	if (!dbFolder.canWrite()) {
    	      log(Msg.format("Store directory isnt writtable, cant create backup directory: {0}", storePath));
    	      System.exit(-1);
    	}
    	backupDirectory = new File(storePath + "/backup");
    }
    log("Looking for restore files in: " + storePath);
    // listFiles returns null if the path is not a directory or cannot be read.
    File[] origfiles = dbFolder.listFiles();
    if (origfiles == null) {
    	log(Msg.format("No recover files found in: {0}", dbFolder));
    	return;
    }
    List<File> sortedFiles = Arrays.asList(origfiles);
    // Sorts by pathname, so outputBase and outputTS end up taken from the last matching name in
    // that order.
    Collections.sort(sortedFiles);
    File[] files = new File[sortedFiles.size()];
    sortedFiles.toArray(files);
    
    String outputBase = null;
    String outputTS = null;
    boolean singleShard = false;
    boolean multiShard = false;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile() && files[i].getName().endsWith(".restore")) {
        String fn = files[i].getName();
        String shardDecorationString = null;
        int shardNumber = 0;
        int EndOfName = 0;
        // Two or more underscores mark a single-shard name whose base ends at the last underscore,
        // e.g. my_orders_123.restore gives base my_orders and shard 0. One underscore marks a
        // shard name with one or two digits before it: orders3_123.restore gives shard 3 and
        // orders12_123.restore gives shard 12, both with base orders.
        int us = fn.lastIndexOf("_"); // this is the timestamp separator, always present for restore
        int firstUS = fn.indexOf("_");
        if (firstUS != us) {
          if (multiShard) {
            log(Msg.format("Unexpected restore file name {0}. Mixed single and multiple shards?", fn));
            System.exit(-1);
          }
          singleShard = true;
          EndOfName = us;
        } else {
          if (singleShard) {
            log(Msg.format("Unexpected restore file name {0}. Mixed single and multiple shards?", fn));
            System.exit(-1);          
          }
          multiShard = true;
          // one or two digit shard number directly before the timestamp separator
          char digit1 = fn.charAt(us-1);
          shardDecorationString = digit1 + "";
          char digit2 = fn.charAt(us-2);
          if (digit2 <= '9' && digit2 >= '0') {
              shardDecorationString = digit2 + shardDecorationString;            	
          }
          shardNumber = Integer.parseInt(shardDecorationString);
          EndOfName = (shardNumber>9 ? us-2 : us-1);
        }
        // The suffix keeps the extension, so 123.restore yields output names like
        // orders3_123.restore.tmp.
        outputTS = fn.substring(us+1);
        outputBase = files[i].getParent() + "/" + fn.substring(0, EndOfName);
        // Grows the list to shardNumber + 1 entries; skipped shard numbers stay as empty lists.
        while (storeFiles.size() <= shardNumber) {
          storeFiles.add(new ArrayList<String>());
        }
        storeFiles.get(shardNumber).add(files[i].getAbsolutePath());
      }
    }
    int total = 0;
    for (int i = 0; i < storeFiles.size(); i++)
      total += storeFiles.get(i).size();
    
    log(Msg.format("Vacuuming {0} restore files", total));
    long totalDropped = 0;
    for (int i = 0; i < storeFiles.size(); i++) {
      if (storeFiles.get(i).isEmpty())
        continue; // a shard without restore files (a gap in the shard numbers) has nothing to compress
      // Puts the shard's paths in descending order before compressing.
      Collections.sort(storeFiles.get(i), new ReverseAlpha());
      // Single-shard output omits the shard number, as in my_orders_123.restore.tmp.
      CompressShard cs = new CompressShard(storeFiles.get(i), Msg.format("{0}{1}_{2}.tmp", outputBase, singleShard ? "":i, outputTS));
      try {
        // Adds the count returned by compress(). If one shard fails, its stack trace is printed
        // and the tool stops before any restore file is moved or renamed.
        totalDropped = cs.compress() + totalDropped;
      } catch (Exception e) {
        e.printStackTrace();
        log("No restore files changed. You should delete all *.tmp files");
        return;
      }
    }
    log(Msg.format("Compression complete, renaming files..."));
    
    boolean hasOld = false;
    boolean bail = false;
    File oldDirectory = null;
    long timeStamp = new Date().getTime();
    // Moves every original into the backup directory. The directory is created at the first file
    // and reused if it already exists; a plain file at that path stops the move.
    for (int i = 0; i < storeFiles.size(); i++) {
      for (String file : storeFiles.get(i)) {
        File f = new File(file);
        if (!hasOld) {
          hasOld = true;
          oldDirectory = new File(backupDirectory.getAbsolutePath() + "_" + timeStamp);
          if (oldDirectory.exists()) {
            if (!oldDirectory.isDirectory()) {
              log(Msg.format("Couldn''t create directory {0}, it exits as a file", oldDirectory.getAbsolutePath()));
              bail = true;
              break;
            } 
          } else {
            if (!oldDirectory.mkdir()) {
              log(Msg.format("Couldn''t create {0}", oldDirectory.getAbsolutePath()));
              bail = true;
              break;
            }
          }
        }
        File sf = new File(oldDirectory.getAbsolutePath() + "/" + f.getName()); 
        // A failed move is only logged, and the loop goes on with the next file.
        if (!f.renameTo(sf)) {
          log(Msg.format("Failed to rename from {0} to {1}", f, sf));
        }
      }
      // Checked after the inner loop so that a directory setup failure also stops the outer loop.
      if (bail) {
        log("No restore files changed. You should delete all *.tmp files");
        return;
      }
    }
    
    // The .tmp files are renamed only after the originals are moved, so a final name can take a
    // name that an original held before its move.
    if (singleShard) {
      File tmpFile = new File(Msg.format("{0}_{1}.tmp", outputBase, outputTS));
      File newFile = new File(Msg.format("{0}_{1}", outputBase, outputTS));
      if (!tmpFile.renameTo(newFile)) {
        log(Msg.format("Final rename of compressed restore file from {0} to {1}failed!", tmpFile.getAbsolutePath(), newFile.getAbsolutePath()));
      }
    } else for (int i = 0; i < storeFiles.size(); i++) {
      File tmpFile = new File(Msg.format("{0}{1}_{2}.tmp", outputBase, i, outputTS));
      File newFile = new File(Msg.format("{0}{1}_{2}", outputBase, i, outputTS));
      if (!tmpFile.renameTo(newFile)) {
        log(Msg.format("Final rename of compressed restore file from {0} to {1}failed!", tmpFile.getAbsolutePath(), newFile.getAbsolutePath()));
      }
    }
    
    log(Msg.format("Compressed a total of {0} records. Consider deleteing old restore files in {1}", totalDropped, oldDirectory));
  }
  /**
   * Orders strings in descending natural order.
   */
  protected static class ReverseAlpha implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
      return o2.compareTo(o1);
    }
  }

  /**
   * debug output is printed only while this is true.
   */
  private static boolean DEBUG = false;
  protected static void log(String msg) {
	System.out.println( msg );
  }
  
  /**
   * Prints only the exception's message, not its stack trace.
   */
  protected static void logError(String msg, Exception e) {
	System.out.println( msg + ": " + e.getMessage() );
  }
  
  protected static void debug(String msg) {
    if (DEBUG)
      System.out.println(msg);
  }
}
