/*
 * Lets the hosting activity handle rows DownloadableFilesFragment cannot download.
 */
package com.lannolio.alliancemanager.download;

import android.os.Bundle;

public interface UndownloadableFileClick {
    public void onUndownloadableFileClick(Bundle downloadInfo);
}
