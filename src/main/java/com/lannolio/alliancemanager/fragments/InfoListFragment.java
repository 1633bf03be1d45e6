/*
 * Shows a read-only info screen in three sections: device and build details, storage usage per
 * partition, and app links. The list is rebuilt from scratch on every resume by loadList, which
 * creates a new sectioned adapter, fills it with rows and installs it last. Support check marks
 * are set once after the view is created, using the ROM and device helpers built in onAttach and
 * the image views cached in onCreateView, so those callbacks must run in that order. Rows of type
 * WINDOW carry either a keyword that opens a web page or a class name that is launched inside this
 * app.
 */
package com.lannolio.alliancemanager.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.SettingsActivity;
import com.lannolio.alliancemanager.installer.AppUpdateActivity;
import com.lannolio.alliancemanager.superclasses.MyListFragment;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.superclasses.MySectionedAdapter;
import com.lannolio.alliancemanager.tools.DeviceSupport;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.ROMSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoListFragment extends MyListFragment {
    private static final String LCAT = InfoListFragment.class.getSimpleName();
    /**
     * Created in onAttach and read by refreshSupportView; null before the fragment is attached.
     */
    private ROMSupport romSupport;
    private DeviceSupport deviceSupport;
    /**
     * Cached by onCreateView. refreshSupportView only ever switches these to the checked drawable,
     * so their unchecked look comes from the layout.
     */
    private ImageView romCheck, deviceCheck, modemCheck, recoveryCheck, kernelCheck;
    /**
     * Groups that refreshSupportView sets visible only when the device, or its recovery, is
     * supported.
     */
    private View flashSupportView, recoverySupportView;

    /**
     * Rebuilds the whole list on each resume, so partition usage and the external card row show
     * the state at that moment.
     */
    public void onResume() {
        super.onResume();
        loadList();
    }

    /**
     * Builds the support helpers from the host activity before any view exists, so they are ready
     * when onViewCreated calls refreshSupportView.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        deviceSupport = new DeviceSupport(getActivity());
        romSupport = new ROMSupport(getActivity());
    }

    /**
     * Inflates without attaching to the container, and caches the check images and groups that
     * refreshSupportView updates.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_info_list, container, false);
        romCheck = (ImageView) v.findViewById(R.id.rom_supported_image);
        deviceCheck = (ImageView) v.findViewById(R.id.device_supported_image);
        flashSupportView = v.findViewById(R.id.flash_supported_view);
        kernelCheck = (ImageView) v.findViewById(R.id.kernel_supported_image);
        modemCheck = (ImageView) v.findViewById(R.id.modem_supported_image);
        recoverySupportView = v.findViewById(R.id.recovery_supported_view);
        recoveryCheck = (ImageView) v.findViewById(R.id.recovery_supported_image);
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the cached views are already set.
        refreshSupportView();
        // Click handling goes through the inherited onClick. Only WINDOW rows react; plain info
        // rows, which have type 0, do nothing.
        onClick(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyListRow item = (MyListRow) getListAdapter().getItem(position);
                if (item.type == MyListRow.WINDOW) {
                    Log.d(LCAT, "Open Window: " + item.data);
                    // The data field holds a keyword for the two web rows; anything else is
                    // treated as a fully qualified class name.
                    if (item.data.contentEquals("forum")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.forum.example")));
                    }
                    else if(item.data.contentEquals("donate")) {
                    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://donate.example")));
                    }
                    else {
                        // Explicit component in this app's own package, such as the
                        // SettingsActivity or AppUpdateActivity class name stored by loadList.
                        getActivity().startActivity(new Intent().setClassName(getActivity().getApplicationInfo().packageName, item.data));
                    }
                }
            }
        });
    }

    /**
     * Checks the ROM first, then the device. Kernel, modem and recovery are only checked when the
     * device itself is supported. Any exception stops the remaining updates and leaves those views
     * as the layout drew them.
     */
    private void refreshSupportView() {
        try {
            if (romSupport.isSupported()) romCheck.setImageResource(R.drawable.btn_check_on_holo_dark);
            if (deviceSupport.isSupported()) {
                deviceCheck.setImageResource(R.drawable.btn_check_on_holo_dark);
                flashSupportView.setVisibility(View.VISIBLE);
                if (deviceSupport.hasKernel()) kernelCheck.setImageResource(R.drawable.btn_check_on_holo_dark);
                if (deviceSupport.hasModem()) modemCheck.setImageResource(R.drawable.btn_check_on_holo_dark);
                if (deviceSupport.hasRecovery()) {
                    recoverySupportView.setVisibility(View.VISIBLE);
                    recoveryCheck.setImageResource(R.drawable.btn_check_on_holo_dark);
                }
            }
        } catch (Exception e) {
        }
    }


    private void loadList() {
        // Starts from a new adapter on every load. The addSection calls below fill it, and
        // setListAdapter installs it at the end.
        adapter = MySectionedAdapter.getNew(getActivity());
        String radio;
        try {
            // Build.getRadioVersion exists from API 14. On older platforms the call throws
            // NoSuchMethodError, and the baseband property is read through a shell instead.
            radio = Build.getRadioVersion();
        } catch (NoSuchMethodError e) {
            radio = MyUtils.shell("getprop gsm.version.baseband");
        }
        // Stays empty if the package lookup fails, which gives a blank version row.
        String appVersion = "";
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        // Each info row passes type 0 and empty data, so the click handler ignores it.
        ArrayList<MyListRow> device_info = new ArrayList<MyListRow>(0);
        device_info.add(new MyListRow(getI(R.drawable.info), getS(R.string.info_device_name), Build.DEVICE, null, 0, ""));
        device_info.add(new MyListRow(getI(R.drawable.model), getS(R.string.info_device), Build.MODEL, null, 0, ""));
        device_info.add(new MyListRow(getI(R.drawable.flash), getS(R.string.info_sdk), String.valueOf(Build.VERSION.SDK_INT), null, 0, ""));
        device_info.add(new MyListRow(getI(R.drawable.settings), getS(R.string.info_release), Build.VERSION.RELEASE, null, 0, ""));
        device_info.add(new MyListRow(getI(R.drawable.recovery), getS(R.string.info_incremental), Build.VERSION.INCREMENTAL, null, 0, ""));
        device_info.add(new MyListRow(getI(R.drawable.download_mode), getS(R.string.info_display), Build.DISPLAY, null, 0, ""));
        // getKernel returns a short "version user@host #n" string, or "Unknown".
        device_info.add(new MyListRow(getI(R.drawable.kernel), getS(R.string.info_kernel), getKernel(), null, 0, ""));
        device_info.add(new MyListRow(getI(R.drawable.modem), getS(R.string.info_modem), radio, null, 0, ""));
        device_info.add(new MyListRow(getI(R.drawable.ic_launcher), getS(R.string.info_app_version), appVersion, null, 0, ""));
        addSection(getS(R.string.device_info), device_info);

        // Each partition row shows used, free and total bytes for its mount path, formatted by
        // MyUtils.formatBytes.
        ArrayList<MyListRow> partition_info = new ArrayList<MyListRow>(0);
        partition_info.add(new MyListRow(
                getI(R.drawable.sdcard),
                "/system",
                "Used: " + MyUtils.formatBytes(MyUtils.bytesUsed("/system")) +
                        " Free: " + MyUtils.formatBytes(MyUtils.bytesAvailable("/system")) +
                        " Total: " + MyUtils.formatBytes(MyUtils.bytesTotal("/system")),
                null, 0, ""));
        partition_info.add(new MyListRow(
                getI(R.drawable.sdcard),
                "/data",
                "Used: " + MyUtils.formatBytes(MyUtils.bytesUsed("/data")) +
                        " Free: " + MyUtils.formatBytes(MyUtils.bytesAvailable("/data")) +
                        " Total: " + MyUtils.formatBytes(MyUtils.bytesTotal("/data")),
                null, 0, ""));
        partition_info.add(new MyListRow(
                getI(R.drawable.sdcard),
                "/cache",
                "Used: " + MyUtils.formatBytes(MyUtils.bytesUsed("/cache")) +
                        " Free: " + MyUtils.formatBytes(MyUtils.bytesAvailable("/cache")) +
                        " Total: " + MyUtils.formatBytes(MyUtils.bytesTotal("/cache")),
                null, 0, ""));
        // The /preload row is added only when that path exists on the device.
        if (new File("/preload").exists()) {
            partition_info.add(new MyListRow(
                    getI(R.drawable.sdcard),
                    "/preload",
                    "Used: " + MyUtils.formatBytes(MyUtils.bytesUsed("/preload")) +
                            " Free: " + MyUtils.formatBytes(MyUtils.bytesAvailable("/preload")) +
                            " Total: " + MyUtils.formatBytes(MyUtils.bytesTotal("/preload")),
                    null, 0, ""));
        }
        // The primary shared storage path differs between devices, so it is looked up rather than
        // hard-coded.
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        partition_info.add(new MyListRow(
                getI(R.drawable.sdcard),
                sdcard,
                "Used: " + MyUtils.formatBytes(MyUtils.bytesUsed(sdcard)) +
                        " Free: " + MyUtils.formatBytes(MyUtils.bytesAvailable(sdcard)) +
                        " Total: " + MyUtils.formatBytes(MyUtils.bytesTotal(sdcard)),
                null, 0, ""));
        // The second card's path and mounted flag come from the "device" preferences. The row
        // appears only when a path is stored and the flag is true; both default to absent.
        String externalSd = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE).getString("externalSD", "");
        boolean externalSDmounted = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE).getBoolean("externalSDmounted", false);
        if (!externalSd.contentEquals("") && externalSDmounted) {
            partition_info.add(new MyListRow(
                    getI(R.drawable.externalsd),
                    externalSd,
                    "Used: " + MyUtils.formatBytes(MyUtils.bytesUsed(externalSd)) +
                            " Free: " + MyUtils.formatBytes(MyUtils.bytesAvailable(externalSd)) +
                            " Total: " + MyUtils.formatBytes(MyUtils.bytesTotal(externalSd)),
                    null, 0, ""));
        }

        addSection(getS(R.string.partition_info), partition_info);

        ArrayList<MyListRow> app_info = new ArrayList<MyListRow>(0);
        // App rows are WINDOW rows: the first two store activity class names, and the last two
        // store the keywords matched in the click handler.
        app_info.add(new MyListRow(getI(R.drawable.ic_launcher), "Settings", null, null, MyListRow.WINDOW, SettingsActivity.class.getName()));
        app_info.add(new MyListRow(getI(R.drawable.ic_menu_refresh), "Check For Update", null, null, MyListRow.WINDOW, AppUpdateActivity.class.getName()));
        app_info.add(new MyListRow(getI(R.drawable.info), getS(R.string.info_forum), null, null, MyListRow.WINDOW, "forum"));
        app_info.add(new MyListRow(getI(R.drawable.donate), getS(R.string.info_donate), null, null, MyListRow.WINDOW, "donate"));
        addSection(getS(R.string.app_info), app_info);

        // Set only after all three sections are added, so the list shows the complete content at
        // once.
        setListAdapter(adapter);
    }

    /**
     * Parses the kernel string into "version user@host #n". For example, "Linux version 3.0.31
     * (me@box) (gcc version 4.6 (GCC) ) #1 SMP PREEMPT Mon ..." yields "3.0.31 me@box #1". Returns
     * "Unknown" when the string is null, when the pattern does not match the whole text, or when
     * parsing throws.
     */
    public String getKernel() {
        String procVersionStr;
        procVersionStr = MyUtils.getKernelString();
        if (procVersionStr == null)
            return "Unknown";
        // The gcc part is matched but not captured. Text between the build number and a weekday,
        // such as SMP PREEMPT, is skipped, and group 5 is the weekday inside the timestamp.
        final String PROC_VERSION_REGEX =
                "Linux version (\\S+) \\((\\S+?)\\) (?:\\(gcc.+? \\)) (#\\d+) " +
                        "(?:.*?)?((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)";
        /*
         * Returns:
         * group 1: kernel version
         * group 2: user@host
         * group 3: version number
         * group 4: timestamp
         */
        try {
            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);
            // matches() needs the whole string to fit the pattern, not just a prefix.
            if (!m.matches()) {
                Log.e(LCAT, "Regex did not match on /proc/version: " + procVersionStr);
                return "Unknown";
            } else if (m.groupCount() < 4) {
                Log.e(LCAT, "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "Unknown";
            } else {
                // Joins groups 1 to 3 with single spaces; the timestamp in group 4 is not used.
                return (new StringBuilder(m.group(1)).append(" ")
                        .append(m.group(2)).append(" ")
                        .append(m.group(3))).toString();
            }
        } catch (Exception e) {
            Log.e(LCAT, "IO Exception when getting kernel version for Device Info screen",
                    e);
            return "Unknown";
        }
    }
}
