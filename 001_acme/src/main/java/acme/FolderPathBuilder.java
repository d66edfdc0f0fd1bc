package acme;

import java.io.File;

/**
 * Makes sure the agent's temporary folder exists before a session writes into it.
 */
public class FolderPathBuilder {

    public static void prepare() {
        new File(ReportExportable.tempFolder).mkdirs();
    }
}
