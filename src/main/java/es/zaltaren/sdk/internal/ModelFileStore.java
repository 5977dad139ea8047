/*
 * Paths are fixed at construction from the building's id: buildingDir is the building's model
 * folder, tmpDir a temporary folder for that building, and downloadDir the shared temporary
 * directory where zips are written. The date and threshold readers both read files from
 * buildingDir, returning 0 or throwing when those files are absent.
 */
package es.zaltaren.sdk.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view of the cache. Saves model zips into the download directory, and reads or removes
 * the model files of a building.
 */
public class ModelFileStore {

  public final File downloadDir;
  public final File buildingDir;
  public final File tmpDir;
  public final BuildingConfig building;

  public ModelFileStore(BuildingConfig building, CacheDirectories cacheDirectories) {
    this.building = building;
    this.buildingDir = cacheDirectories.getBuildingModelDir(building.getBuildingId());
    this.downloadDir = cacheDirectories.getTmpDir();
    this.tmpDir = cacheDirectories.getTmpDirFor(building.getBuildingId());
  }

  public void removeModel(boolean isTmp){
        // isTmp selects the building's temporary folder instead of its model folder, and a folder
        // that does not exist is left alone.
        File buildingFolder = isTmp?tmpDir:buildingDir;
        EventTracker.logEvent("Thread removeModelOfBuilding: " + Thread.currentThread().getName(),"thread_info");
        if (buildingFolder.exists()) {
            FileUtils.traverse(buildingFolder, 0);
            FileUtils.deleteContents(buildingFolder);
            // The folder itself is deleted last, since File.delete fails on a directory that is
            // not empty.
            buildingFolder.delete();
        }
    }

  public boolean saveModelZip(byte[] buf) {
    // The zip is named after the building's modelName, so modelName "hq" is saved as hq.zip in the
    // download directory.
    File file = new File(downloadDir, building.modelName + ".zip");
    return FileUtils.writeBytes(file, buf);
  }

   /**
    * Returns the number on the first line of generation.txt, or 0 when the file is missing, empty,
    * unreadable or not a number, so 0 stands for no known date.
    */
   public long readModelUpdatedDate() {
    EventTracker.logEvent("Thread readModelUpdatedDate: " + Thread.currentThread().getName(),"thread_info");
    String filename = String.format("%s/generation.txt", buildingDir.getAbsolutePath());
    File f = new File(filename);
    if (!f.exists()) {
      return 0;
    }
    try (BufferedReader br = new BufferedReader(
          new FileReader(f))) {
      return Long.parseLong(br.readLine());
    } catch (NumberFormatException | IOException e) {
      return 0;
    }
  }

  public OutdoorPositionConfig readThresholds() throws IOException, JSONException {
    File f = new File(buildingDir, "outdoor-thresholds.json");
    // A missing thresholds file is reported as an IOException before any reading starts.
    if(!f.exists())
      throw new IOException();
    char[] buffer = new char[4096];
    StringBuilder out = new StringBuilder();
    try {
      FileReader in = new FileReader(f);
      try {
        for (int read; (read = in.read(buffer , 0, buffer.length)) > 0;) {
          out.append(buffer, 0 , read);
        }
      } finally {
        in.close();
      }
    } catch (IOException ignored) {
    }
    String source = out.toString();
    JSONObject input = new JSONObject(source);
    // ThresholdWifi becomes the minimum outdoor probability and ThresholdGPS the maximum indoor
    // one; both keys are required, and a missing one throws JSONException.
    float minOutdoorProbability = (float)input.getDouble("ThresholdWifi");
    float maxIndoorProbability = (float)input.getDouble("ThresholdGPS");
    float[][] confusionMatrix;
    try {
      // The 2x2 matrix is optional, with rows In then Out and columns In then Out, and if any of
      // its entries is missing the default matrix replaces it as a whole.
      JSONObject confusionArray = input.getJSONObject("ConfusionMatrix");
      confusionMatrix = new float[][]{
              {(float) confusionArray.getDouble("In-In"), (float) confusionArray.getDouble("In-Out")},
              {(float) confusionArray.getDouble("Out-In"), (float) confusionArray.getDouble("Out-Out")}
      };
    } catch (JSONException jsonException) {
      confusionMatrix = OutdoorPositionConfig.DEFAULT_CONFUSION_MATRIX;
    }
    return new OutdoorPositionConfig(maxIndoorProbability, confusionMatrix, minOutdoorProbability);
  }
 }
