/*
 * Keeps one application folder under the external storage root and reads and writes text files
 * named name.extension inside it. The folder name is fixed by the first getInstance call, which
 * also tries to create the folder; createFile creates it again if it is still missing before
 * writing. createSubDirectory works under the same root, while deleteFile takes a full path of its
 * own.
 */
package com.belravia.mast.mastapp.helpers;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

public class FilesHelper {

    private static final String TAG = "FilesHelper";
    private String requestMessage;

    private File rootDirectory;

    private static FilesHelper instance;
    private String rootPath;

    private FilesHelper(String nombreCarpetaApp) {
        this.rootPath = Environment.getExternalStorageDirectory() + "/" + nombreCarpetaApp;
        rootDirectory = new File(rootPath);
        if (!rootDirectory.exists()) {
            rootDirectory.mkdir();
        }
    }

    /**
     * Later calls return the first instance, so a different folder name passed afterwards has no
     * effect.
     */
    public static FilesHelper getInstance(String nombreCarpetaApp) {
        if (instance == null) {
            instance = new FilesHelper(nombreCarpetaApp);
        }
        return instance;
    }

    private void createAppDirectory() {
        File rootDirectory = new File(rootPath);
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs();
        }
    }

    /**
     * mkdirs also creates missing parents, so a name like "a/b" yields both levels; the File is
     * returned whether or not creation succeeded.
     */
    public File createSubDirectory(String subDirectoryName) {
        File file = new File(rootPath, subDirectoryName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public void deleteFile(String pathFile) {
        File file = new File(pathFile);
        if (file.exists()) {
            file.delete();
        }
    }

    public boolean createFile(String content, String fileName, String extension)
    {
        boolean result = false;
        try {
            // the folder could not be made before storage permission was granted
            createAppDirectory();
            File file = new File(rootDirectory, fileName + "." + extension);
            // FileWriter opened without the append flag replaces any earlier content of the file.
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(content);
                writer.flush();
            }
            result = true;
        } catch (IOException e) {
            Log.e(TAG, "createFile: ", e );
        }

        return result;
    }

    /**
     * Every line, including the last, is followed by the platform line separator, so a file
     * holding "a" then "b" with no final newline comes back as a, separator, b, separator. A
     * missing file makes Scanner throw FileNotFoundException, which is an IOException.
     */
    public String readFile(String fileName, String extension) throws IOException {
        File file = new File(rootDirectory, fileName + "." + extension);
        StringBuilder text = new StringBuilder((int) file.length());
        Scanner scanner = new Scanner(file);
        String NL = System.getProperty("line.separator");

        while (scanner.hasNextLine()) {
            text.append(scanner.nextLine());
            text.append(NL);
        }

        scanner.close();

        return text.toString();
    }

}
