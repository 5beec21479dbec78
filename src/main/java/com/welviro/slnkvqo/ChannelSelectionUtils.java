/*
 * Keeps the user's Wi-Fi channel selection as a string set in the default shared preferences and
 * pushes it to the driver through VQOapp.slnkService. Channels outside 6 GHz are stored as plain
 * numbers and 6 GHz channels with a leading '-', so both families share one set. setChannel and
 * removeChannel edit the stored set, read the band settings through WifiSettings, and call
 * scheduleChannelUpdate when the change matters; that call merges requests on the main thread into
 * one applyChannelList run. applyChannelList narrows the stored set to the enabled bands through
 * getEnabledChannels, getBandChannels and getChannelsForBand, formats it as a count followed by
 * the channels, and sends it with one of two command styles chosen by VQOapp flags.
 * setDefaultChannelList rebuilds the stored set from resource arrays, and updateDriverChannelList
 * sends the full resource list without using it.
 */
package com.welviro.slnkvqo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.cisco.callquality.R;
import com.welviro.slnkvqo.BandSelectionDialogPreference.WifiBand;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import app.channel.WifiSettings;

/**
 * All members are static; state lives in the shared preferences, the static channelSet and the
 * main-thread handler.
 */
public class ChannelSelectionUtils {
    // Last computed enabled channel list; returned again when no band branch applies
    private static Set<String> channelSet = new TreeSet<String>();

     /**
      * Chooses one band from the flags, takes the number after the last '_' in sChannel and checks
      * it with isChannelValid. Outside 6 GHz, the 5 GHz range is used whenever 5 GHz is on, even
      * if 2.4 GHz is also on, so with both enabled "vqo_channel_6" is checked against 36-165 and
      * gives false. A 6 GHz channel counts only when VQOapp.is6GhzSupported and is6GHz are both
      * true. Any exception, such as a null sChannel, yields false.
      */
     public static boolean isChannelEnabled(String sChannel, boolean isChannel6GHz, boolean is24GHz, boolean is5Ghz, boolean is6GHz){

        WifiBand mBandEnabled;
        // getBandRange fills this array in place and returns the same array.
        int[] channelRange = new int[2];
        if (!isChannel6GHz) {
            if (is5Ghz) {
                mBandEnabled = WifiBand.WIFI_BAND_5_GHz;
            } else if (is24GHz) {
                mBandEnabled = WifiBand.WIFI_BAND_2_4_GHz;
            } else {
                return false;
            }
        } else {
            if(VQOapp.is6GhzSupported && is6GHz) {
                mBandEnabled = WifiBand.WIFI_BAND_6_GHz;
            }else{
                return false;
            }
        }

        channelRange = getBandRange(mBandEnabled,channelRange);

        String mChannelNumber = "";
        try {
            // Example: "vqo_channel_44" gives "44"; a string without '_' is used whole.
            String[] sChannels = sChannel.split("_");
            mChannelNumber = sChannels[sChannels.length-1];
            return isChannelValid(mChannelNumber,channelRange,mBandEnabled);
        }catch(Exception e){
            VQOapp.logError("SlnkVQOChSelUtils", "Channel " + mChannelNumber + " is invalid");
            return false;
        }
    }

    /**
     * Writes the inclusive low and high channel of the band into mChannelRange and returns that
     * same array; any band value not listed gets 1-165.
     */
    private static int[] getBandRange(WifiBand mBandEnabled, int[] mChannelRange) {

        switch (mBandEnabled) {
            case WIFI_BAND_2_4_GHz:
                mChannelRange[0] = 1;
                mChannelRange[1] = 14;  //1-14
                break;
            case WIFI_BAND_5_GHz:
                mChannelRange[0] = 36;
                mChannelRange[1] = 165; //36-165
                break;
            case WIFI_BAND_5_GHz_SUB_1:
                mChannelRange[0] = 36;
                mChannelRange[1] = 48; //36-48
                break;
            case WIFI_BAND_5_GHz_SUB_2:
                mChannelRange[0] = 52;
                mChannelRange[1] = 64; //52-64
                break;
            case WIFI_BAND_5_GHz_SUB_3:
                mChannelRange[0] = 100;
                mChannelRange[1] = 144; //100-144
                break;
            case WIFI_BAND_5_GHz_SUB_4:
                mChannelRange[0] = 149;
                mChannelRange[1] = 165; //149-165
                break;
            case WIFI_BAND_6_GHz:
                mChannelRange[0] = 1;
                mChannelRange[1] = 233; //1-233
                break;
            case WIFI_BAND_6_GHz_SUB_1:
                mChannelRange[0] = 1;
                mChannelRange[1] = 93; //1-93
                break;
            case WIFI_BAND_6_GHz_SUB_2:
                mChannelRange[0] = 97;
                mChannelRange[1] = 113; //97-113
                break;
            case WIFI_BAND_6_GHz_SUB_3:
                mChannelRange[0] = 117;
                mChannelRange[1] = 185; //117-185
                break;
            case WIFI_BAND_6_GHz_SUB_4:
                mChannelRange[0] = 189;
                mChannelRange[1] = 233; //189-233
                break;
            default:
                mChannelRange[0] = 1;
                mChannelRange[1] = 165; //1-165
        }
        return mChannelRange;
    }

    /**
     * The inclusive range check comes first. When 6 GHz support is on, a channel in range must
     * also appear, as an exact string, in the resource arrays of its band family. For a sub-band,
     * its own range sets the bounds while the arrays of all four sub-bands decide membership.
     * Without 6 GHz support only the range applies. Non-numeric input is logged and gives false.
     */
    public static boolean isChannelValid(String channel,int[] channelRange,WifiBand mBand){
        try {
            boolean valid = (Integer.parseInt(channel) >= channelRange[0] && Integer.parseInt(channel) <= channelRange[1]);

            if(VQOapp.is6GhzSupported && valid){
                // A band with no case here keeps the result of the range check.
                switch (mBand){
                    case WIFI_BAND_2_4_GHz:
                        valid = Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_2_4GHz)).contains(channel);
                        break;
                    case WIFI_BAND_5_GHz:
                    case WIFI_BAND_5_GHz_SUB_1:
                    case WIFI_BAND_5_GHz_SUB_2:
                    case WIFI_BAND_5_GHz_SUB_3:
                    case WIFI_BAND_5_GHz_SUB_4:
                        valid = (Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_5GHz_s1)).contains(channel)
                                || Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_5GHz_s2)).contains(channel)
                                || Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_5GHz_s3)).contains(channel)
                                || Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_5GHz_s4)).contains(channel));

                        break;
                    case WIFI_BAND_6_GHz:
                    case WIFI_BAND_6_GHz_SUB_1:
                    case WIFI_BAND_6_GHz_SUB_2:
                    case WIFI_BAND_6_GHz_SUB_3:
                    case WIFI_BAND_6_GHz_SUB_4:
                        valid = (Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_6GHz_s1)).contains(channel)
                                || Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_6GHz_s2)).contains(channel)
                                || Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_6GHz_s3)).contains(channel)
                                || Arrays.asList(VQOapp.getAppContext().getResources().getStringArray(R.array.entryValues_6GHz_s4)).contains(channel));

                        break;
                }
            }

            return valid;
        }catch(Exception e) {
            VQOapp.logError("SlnkVQOChSelUtils", "Channel " + channel + " is invalid");
            return false;
        }
    }

    /**
     * Bound to the main looper, so delayed channel updates run on the main thread whatever thread
     * scheduled them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The one runnable instance that scheduleChannelUpdate either posts or runs directly.
     */
    private static final Runnable updateChannelsRunnable = ChannelSelectionUtils::applyChannelList;

    /**
     * Reads the three band settings, each defaulting to "true", and narrows the stored set with
     * getEnabledChannels. The driver gets the count first, then each channel followed by a space,
     * in the set's string order: {"1","11","36"} becomes "3 1 11 36 ". Nothing is sent unless the
     * service exists and Wi-Fi is on.
     */
    private static void applyChannelList() {
        Context context = VQOapp.getAppContext();
        String bandKey = context.getResources().getString(R.string.key_wifi_band_2_4GHz);

        boolean is24Enabled = WifiSettings.getSetting(context, bandKey, 2, "true").equals("true");

        bandKey = context.getResources().getString(R.string.key_wifi_band_5GHz);
        boolean is5Enabled = WifiSettings.getSetting(context, bandKey, 2, "true").equals("true");

        bandKey = context.getResources().getString(R.string.key_wifi_band_6GHz);
        boolean is6Enabled = WifiSettings.getSetting(context, bandKey, 2, "true").equals("true");

        Set<String> channels = getEnabledChannels(context, is24Enabled, is5Enabled, is6Enabled);

        // A null or empty narrowed result falls back to the saved set, unfiltered.
        if (channels == null || channels.isEmpty()) {
            channels = getSavedChannelList(context);
            VQOapp.logDebug("SlnkVQOChSelUtils", "getting channel list from preference");
        }

        StringBuilder channelList = new StringBuilder();
        channelList.append(channels.size()).append(" ");

        for (String channel : channels) {
            channelList.append(channel).append(" ");
        }

        String mFinalChannelList = channelList.toString();

        VQOapp.logDebug("SlnkVQOChSelUtils", "Final Channel List : " + mFinalChannelList);

        // If neither command flag is set, nothing is sent even when the service and Wi-Fi are
        // available.
        if (VQOapp.slnkService != null && isWifiEnabled(context)) {
            if (VQOapp.usesCustomCommand) {
                VQOapp.slnkService.executeWlanCustomCommand("-R 4 " + mFinalChannelList);
                // BSS_FLUSH 0 asks the supplicant to drop its cached BSS entries so that later
                // scans reflect the new list.
                VQOapp.slnkService.executeSupplicantCommand("BSS_FLUSH 0");
                // Gets the set just sent, so the check matches what the driver received without
                // recomputing it.
                disconnectIfChannelExcluded(VQOapp.slnkService, channels);
            } else if (VQOapp.usesSetChannelList) {
                VQOapp.slnkService.executeSupplicantCommand("DRIVER SETCHANNELLIST " + mFinalChannelList);
                VQOapp.slnkService.executeSupplicantCommand("BSS_FLUSH 0");
            }
        } else {
            VQOapp.logWarning("SlnkVQOChSelUtils", "Cannot update channels in driver...Either WifiServicesSlnkImpl service is not runnning or wifi isn't enabled");
        }
    }


    /**
     * Accepts a channel key whose number follows the last '_' and which may carry "_6GHz"; for
     * example, "vqo_channel_37_6GHz" becomes channel 37, stored as "-37". Returns early when the
     * enabled set holds at most one channel, so the driver is never left with an empty list.
     */
    public static void removeChannel(Context context, String sChannelNumber) {

        if (TextUtils.isEmpty(sChannelNumber))
            return;

        boolean isChannel6GHz = false;
        if (sChannelNumber.contains("_6GHz")) {
            VQOapp.logInfo("SlnkVQOChSelUtils", "Removal of 6GHz channel requested");
            isChannel6GHz = true;
            sChannelNumber = sChannelNumber.replace("_6GHz","");
        }

        VQOapp.logInfo("SlnkVQOChSelUtils", "removeChannel() called");
        boolean is24Enabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_2_4GHz), 2, "true").equals("true");
        boolean is5Enabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_5GHz), 2, "true").equals("true");
        boolean isAutoEnabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_auto), 2, "true").equals("true");
        boolean is6Enabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_6GHz), 2, "true").equals("true");

        Set<String> mEnabledChannels = getEnabledChannels(context, is24Enabled, is5Enabled, is6Enabled);

        // A null enabled set skips this guard.
        if (mEnabledChannels != null && mEnabledChannels.size() <= 1) {
            VQOapp.logWarning("SlnkVQOChSelUtils", "Cannot send 0 channel list. Not deleting " + sChannelNumber);
            return;
        }

        int channelNumber;
        String[] channelArray = sChannelNumber.split("_");

        try {
            channelNumber = Integer.parseInt(channelArray[channelArray.length - 1]);
        } catch (NumberFormatException e) {
            VQOapp.logError("SlnkVQOChSelUtils", sChannelNumber + " doesn't have a valid channel "
                    + channelArray[channelArray.length - 1]);
            return;
        }

        // Evaluates as (removed && auto off && 2.4 on && 5 on && 6 GHz on or unsupported) ||
        // isChannelEnabled(...). The removal runs first and is saved even if no update follows.
        // When it returns false the && chain stops and isChannelEnabled alone decides, so a
        // channel absent from the list but inside an enabled band still triggers an update.
        if (removeChannelFromList(context, channelNumber, isChannel6GHz)
                && !isAutoEnabled
                && is24Enabled
                && is5Enabled
                && (!VQOapp.is6GhzSupported || is6Enabled)
                || isChannelEnabled(sChannelNumber, isChannel6GHz, is24Enabled, is5Enabled, is6Enabled)) {

            // Delayed, so several removals in quick succession end in a single driver write.
            scheduleChannelUpdate(true);
        } else {
            VQOapp.logWarning("SlnkVQOChSelUtils", "Either channel " + channelNumber
                    + " doesn't exists in the list or channel is outside the enabled wifi band");
        }
    }

    /**
     * Works on a copy from getSavedChannelList and saves it back. Returns true only when the entry
     * existed and was not the last one, so this path never empties the stored set.
     */
    private static boolean removeChannelFromList(Context context, int channelNumber, boolean is6Channel) {

        Set<String> channelList = getSavedChannelList(context);
        String channelNumberString = "";
        // 6 GHz entries are keyed with '-': channel 5 becomes "-5", distinct from the 2.4 GHz
        // entry "5".
        if (is6Channel) channelNumberString = "-" + channelNumber;
        else channelNumberString = channelNumber + "";

        if (channelList != null && !channelList.isEmpty() && channelList.contains(channelNumberString)) {
            if (channelList.size() == 1) {
                VQOapp.logWarning("SlnkVQOChSelUtils", "Cannot delete all channnels. Not deleting " + channelNumber);
                return false;
            }

            VQOapp.logInfo("SlnkVQOChSelUtils", "Removing channel : " + channelNumber +", is 6 GHz:" +is6Channel);
            channelList.remove(channelNumberString);
            saveChannelList(context, channelList);
            return true;
        }
        return false;
    }

    /**
     * Parses the key the same way as removeChannel and adds the entry. It schedules an update only
     * when the entry was new and auto band is off, and either every band is on (6 GHz counting
     * only when supported) or isChannelEnabled places the channel in an enabled band. An entry
     * already present is neither saved nor scheduled.
     */
    public static void setChannel(Context context, String sChannelNumber) {
        VQOapp.logInfo("SlnkVQOChSelUtils", "setChannel() called");

        if (TextUtils.isEmpty(sChannelNumber)) return;

        boolean is6GHzChannel = false;
        if (sChannelNumber.contains("_6GHz")) {
            is6GHzChannel = true;
            sChannelNumber = sChannelNumber.replace("_6GHz","");
        }

        int channelNumber;
        String[] channelArray = sChannelNumber.split("_");

        try {
            channelNumber = Integer.parseInt(channelArray[channelArray.length - 1]);
        } catch (NumberFormatException e) {
            VQOapp.logError("SlnkVQOChSelUtils", sChannelNumber + " doesn't have a valid channel "
                    + channelArray[channelArray.length - 1]);
            return;
        }

        boolean is24Enabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_2_4GHz), 2, "true").equals("true");
        boolean is5Enabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_5GHz), 2, "true").equals("true");
        boolean isAutoEnabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_auto), 2, "true").equals("true");
        boolean is6Enabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_6GHz), 2, "true").equals("true");

        boolean isChannelAdded = addChannelToList(context, channelNumber, is6GHzChannel);

        // With every band on, no per-band check is needed.
        if (isChannelAdded && is24Enabled && is5Enabled && !isAutoEnabled
                && (!VQOapp.is6GhzSupported || is6Enabled)) {

            scheduleChannelUpdate(true);

        } else if (isChannelAdded && isChannelEnabled(sChannelNumber, is6GHzChannel, is24Enabled, is5Enabled, is6Enabled)
                && !isAutoEnabled){

            scheduleChannelUpdate(true);

        } else {
            VQOapp.logInfo("SlnkVQOChSelUtils", "Either Channel " + channelNumber
                    + " already exits in the list or channel is outside the enabled wifi band");
        }

    }

    /**
     * With delayed true, clears every pending callback and message on mainHandler and reposts the
     * update 500 ms out, so calls within that window collapse into one applyChannelList run. With
     * false, it runs on the caller's thread at once and leaves any pending post in place.
     */
    public static void scheduleChannelUpdate(boolean delayed) {
        if (delayed) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(updateChannelsRunnable, 500L);
        } else {
            updateChannelsRunnable.run();
        }
    }

    /**
     * Rebuilds and saves the stored set. When auto band is on, the full resource list then goes to
     * the driver through updateDriverChannelList; otherwise the saved set is applied at once.
     */
    public static void setDefaultChannelList(Context context) {
        VQOapp.logInfo("SlnkVQOChSelUtils", "setDefaultChannelList called()");

        Set<String> mEnabledChannels;
        Resources res = context.getResources();

        boolean is24Enabled = WifiSettings.getSetting(context, res.getString(R.string.key_wifi_band_2_4GHz), 2, "true").equals("true");
        boolean is5Enabled = WifiSettings.getSetting(context, res.getString(R.string.key_wifi_band_5GHz), 2, "true").equals("true");
        boolean is6Enabled = WifiSettings.getSetting(context, res.getString(R.string.key_wifi_band_6GHz), 2, "true").equals("true");

        Set<String> channels = getEnabledChannels(context, is24Enabled, is5Enabled, is6Enabled);
        // With no enabled channels to go by, every resource channel is stored, with 6 GHz ones
        // marked '-' when supported.
        if(channels==null || channels.size()==0) {
            channels = new TreeSet<>();
            channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_2_4GHz)));
            channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s1)));
            channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s2)));
            channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s3)));
            channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s4)));

            if(VQOapp.is6GhzSupported) {
                channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s1)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
                channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s2)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
                channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s3)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
                channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s4)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
            }
        } else {
            // Each resource channel is kept only if its per-channel setting is "true" (the
            // default); addEntryValues fills this set and returns the same set each time.
            mEnabledChannels = new TreeSet<>();
            channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_2_4GHz)), mEnabledChannels, false);
            channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s1)), channels,false);
            channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s2)), channels,false);
            channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s3)), channels, false);
            channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s4)), channels, false);

            if(VQOapp.is6GhzSupported){
                channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_6GHz_s1)), channels,true);
                channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_6GHz_s2)), channels,true);
                channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_6GHz_s3)), channels, true);
                channels = addEntryValues(context, Arrays.asList(res.getStringArray(R.array.entryValues_6GHz_s4)), channels, true);
            }
        }

        // Saved before any driver update, so applyChannelList reads the new set.
        saveChannelList(context, channels);

        String bandKey = res.getString(R.string.key_wifi_band_auto);
        boolean isAuto = WifiSettings.getSetting(context, bandKey, 2, "true").equals("true");

        if(isAuto) {
            updateDriverChannelList(context);

        }else{
            scheduleChannelUpdate(false);
        }
    }

    private static void appendChannel(StringBuilder builder, String channel) {
        builder.append(channel).append(" ");
    }

    /**
     * Writes a fresh TreeSet copy under "channel_list". apply() updates the in-memory preferences
     * at once and writes to disk in the background, so a getSavedChannelList call right after sees
     * the change.
     */
    private static void saveChannelList(@NonNull Context context, Set<String> channels) {
        StringBuilder builder = new StringBuilder();
        channels.forEach(channel -> appendChannel(builder, channel));
        VQOapp.logInfo("SlnkVQOChSelUtils","Updating Channel Set preference: "+builder);

        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferenceEditor.putStringSet("channel_list", new TreeSet<>(channels));
        preferenceEditor.apply();
    }

    /**
     * Starts from an empty set when nothing is saved, using the same '-' keying as
     * removeChannelFromList. Returns false without saving when the entry is already present.
     */
    private static boolean addChannelToList(Context context, int channelNumber, boolean is6Channel) {

        Set<String> channelList = getSavedChannelList(context);
        if (channelList == null) {
            channelList = new TreeSet<>();
        }

        String channelNumberString = "";
        if (is6Channel) channelNumberString = "-" + channelNumber;
        else channelNumberString = channelNumber + "";

        if (!channelList.contains(channelNumberString)) {

             VQOapp.logInfo("SlnkVQOChSelUtils", "Adding channel : " + channelNumber + ", is 6 GHz: " + is6Channel);
            channelList.add(channelNumberString);
            saveChannelList(context, channelList);
            return true;
        }
        return false;
    }

    /**
     * Adds to finalList, in place, each channel whose setting at key "vqo_channel_<c>" (plus
     * "_6GHz" for 6 GHz) is "true", ignoring case. A missing setting defaults to "true", so
     * channels never toggled are kept. 6 GHz channels get the '-' marker, so "37" becomes "-37".
     * Returns finalList itself.
     */
    private static Set<String> addEntryValues(Context context, List<String> channelList, Set<String> finalList, boolean is6Channel) {
        for (String c : channelList) {
            String key = "vqo_channel_" + c + ((is6Channel)?"_6GHz":"");
            if (WifiSettings.getSetting(context, key, 2, "true").equalsIgnoreCase("true")) {
                if(is6Channel) finalList.add("-"+c);
                else finalList.add(c);
            }
        }


        return finalList;
    }

    /**
     * Acts only in custom-command mode with auto band off. A null channelList is rebuilt from the
     * band settings. The current AP frequency is turned into a channel number, and the supplicant
     * is sent DISCONNECT when that number, as a string, is not in the list.
     */
    static void disconnectIfChannelExcluded(SlnkVqoServiceImpl commandSender, @Nullable Set<String> channelList){
        if (!VQOapp.usesCustomCommand) {
            return;
        }
        Context context = VQOapp.getAppContext();
        String keyAutoBand = context.getResources().getString(R.string.key_wifi_band_auto);
        boolean isAutoBand = WifiSettings.getSetting(context, keyAutoBand, 2, "true").equals("true");

        if (isAutoBand) {
            return;
        }

        if (channelList == null) {
            String bandKey = context.getResources().getString(R.string.key_wifi_band_2_4GHz);

            boolean is24Enabled = WifiSettings.getSetting(context, bandKey, 2, "true").equals("true");

            bandKey = context.getResources().getString(R.string.key_wifi_band_5GHz);
            boolean is5Enabled = WifiSettings.getSetting(context, bandKey, 2, "true").equals("true");

            bandKey = context.getResources().getString(R.string.key_wifi_band_6GHz);
            boolean is6Enabled = WifiSettings.getSetting(context, bandKey, 2, "true").equals("true");

            channelList = ChannelSelectionUtils.getEnabledChannels(context, is24Enabled, is5Enabled, is6Enabled);
        }

        // Null comes from getCurrentApFrequency on error; in that case, or for -1, the connection
        // is left alone.
        Integer frequency = getCurrentApFrequency(commandSender);
        if (frequency == null || frequency == -1) {
            return;
        }

        int channel = frequencyToChannel(frequency);
        // Compared as a number string, e.g. 5180 MHz becomes "36" and 5975 MHz "-5".
        if (!channelList.contains(String.valueOf(channel))) {
            VQOapp.logDebug("SlnkVQO", "Disconnecting from current AP because it is not in the channel list: "
                    + channel);
            commandSender.executeSupplicantCommand("DISCONNECT");
        }
    }

    /**
     * Ignores the saved set and sends every channel in the resource arrays except "14", with 6 GHz
     * ones marked '-' when supported. Unlike applyChannelList, it never disconnects and never
     * saves the set.
     */
    public static void updateDriverChannelList(@NonNull Context context) {

        Set<String> channels = new TreeSet<>();
        Resources res = context.getResources();

        channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_2_4GHz)));
        channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s1)));
        channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s2)));
        channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s3)));
        channels.addAll(Arrays.asList(res.getStringArray(R.array.entryValues_5GHz_s4)));
        if (VQOapp.is6GhzSupported) {
            channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s1)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
            channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s2)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
            channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s3)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
            channels.addAll(Arrays.stream(res.getStringArray(R.array.entryValues_6GHz_s4)).map(ChannelSelectionUtils::negate6GhzChannel).collect(Collectors.toList()));
        }

        channels.remove("14");  // Channel 14 is left out of the list and of its count
        StringBuilder channelList = new StringBuilder();
        channelList.append(channels.size()).append(" ");

        for(String channel : channels) {
            channelList.append(channel).append(" ");
        }

        String mFinalChannelList = channelList.toString();

        VQOapp.logDebug("SlnkVQOChSelUtils", "Final ChannelList : "+mFinalChannelList);

        if(VQOapp.slnkService!=null && isWifiEnabled(context)) {
            if (VQOapp.usesCustomCommand) {
                VQOapp.slnkService.executeWlanCustomCommand("-R 4 " + mFinalChannelList);
                VQOapp.slnkService.executeSupplicantCommand("BSS_FLUSH 0");
            } else if (VQOapp.usesSetChannelList) {
                VQOapp.slnkService.executeSupplicantCommand("DRIVER SETCHANNELLIST " + mFinalChannelList);
                VQOapp.slnkService.executeSupplicantCommand("BSS_FLUSH 0");
            }
        }else{
            VQOapp.logWarning("SlnkVQOChSelUtils", "Cannot update channels in driver...Either WifiServicesSlnkImpl service is not runnning or wifi isn't enabled");
        }
    }

    /**
     * Maps a frequency in MHz to a channel number, negated for 6 GHz as the channel lists mark it.
     * 2484 needs its own case because it is off the 5 MHz grid: (2484 - 2407) / 5 would give 15 by
     * integer division.
     */
    private static int frequencyToChannel(int frequency) {
        if (frequency == 2484) {
            return 14; // 2484 MHz is channel 14
        } else if (frequency < 2484) {
            // 2.4 GHz: 2412 gives (2412 - 2407) / 5 = 1, and 2437 gives 6.
            return (frequency - 2407) / 5;
        } else if (frequency < 5900) {
            // 5 GHz: 5180 / 5 - 1000 = 36, and 5745 gives 1149 - 1000 = 149.
            return frequency / 5 - 1000;
        } else {
            // Example: 5975 MHz gives -(1195 - 1190) = -5, 6 GHz channel 5.
            return -(frequency / 5 - 1190);
        }
    }

    /**
     * Adds the '-' marker used for 6 GHz entries as text: "37" becomes "-37".
     */
    private static String negate6GhzChannel(String channel) {
        return "-"+channel;
    }

    /**
     * Asks the system WifiManager whether Wi-Fi is on.
     */
    private static boolean isWifiEnabled(Context context) {
       return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Removes every '-', turning "-37" into "37" before the numeric range check.
     */
    private static String stripDash(String ch) {
        return ch.replace("-", "");
    }

    /**
     * Lets the stream filter call isChannelValid with the precomputed range.
     */
    private static boolean isChannelInRange(int[] channelRange, WifiBand mBand, String ch) {
        return ChannelSelectionUtils.isChannelValid(ch, channelRange, mBand);
    }

    /**
     * Prepends the band's prefix, so entries returned for a band carry that band's marker.
     */
    @NonNull
    private static String toBandChannel(WifiBand mBand, String ch) {
        return mBand.getPrefix()+ch;
    }

    /**
     * Returns the saved entries that belong to mBandEnabled, prefixed again with the band's
     * prefix. Returns null when nothing is saved, or when the band is one of the three whole bands
     * and its flag is off; sub-band values skip that flag check. Each number is checked by
     * isChannelValid against the band's range and, with 6 GHz support, against the arrays of its
     * family.
     */
    @Nullable
    public static Set<String> getChannelsForBand(Context context, @NonNull WifiBand mBandEnabled, boolean is24GHz, boolean is5GHz, boolean is6GHz) {

        int[] channelRange = new int[2];
        channelRange = getBandRange(mBandEnabled, channelRange);
        // A final copy so the lambdas below can capture the range.
        final int[] range = channelRange;

        // This local hides the static channelSet, which stays untouched here.
        Set<String> channelSet = getSavedChannelList(context);

        if (channelSet == null || channelSet.size() == 0) {
            return null;
        }

        if ((!is24GHz && mBandEnabled == WifiBand.WIFI_BAND_2_4_GHz) || (!is5GHz && mBandEnabled == WifiBand.WIFI_BAND_5_GHz) || (!is6GHz && mBandEnabled == WifiBand.WIFI_BAND_6_GHz))
            return null;

        if(channelSet.isEmpty()) {
            return null;
        }

         // Only entries of the band's family count: 6 GHz ones carry the "-" marker, which is
         // stripped before the range check. Collecting into a TreeSet keeps the result sorted
         // despite the parallel stream.
         return channelSet.stream().parallel()
                 .filter((ch) -> ch.startsWith("-") == mBandEnabled.getPrefix().equals("-"))
                 .map(ChannelSelectionUtils::stripDash)
                 .filter((ch) -> isChannelInRange(range, mBandEnabled, ch))
                 .map((ch) -> toBandChannel(mBandEnabled, ch)).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Returns a copy of the stored preference set, or null when nothing has been saved. The store's
     * own set must not change in place, or an edit compares equal to it and is never written.
     */
    public static Set<String> getSavedChannelList(Context context) {
        Set<String> saved = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("channel_list", null);
        return saved == null ? null : new TreeSet<>(saved);
    }

    /**
     * Skips null getChannelsForBand results, so the result is never null. For 5 and 6 GHz, unions
     * the four sub-bands. Any other band yields an empty set.
     */
    public static Set<String> getBandChannels(Context context, WifiBand mBandEnabled, boolean is24GHz, boolean is5GHz, boolean is6GHz) {

        // Only the sets for the requested band are assigned; the others stay empty and unused.
        Set<String> channelList_2_4_G = new TreeSet<>();
        Set<String> channelList_5_GHz = new TreeSet<>();
        Set<String> channelList_5_GHz_SUB_2 = new TreeSet<>();
        Set<String> channelList_5_GHz_SUB_3 = new TreeSet<>();
        Set<String> channelList_5_GHz_SUB_4 = new TreeSet<>();
        Set<String> channelList_6_GHz = new TreeSet<>();
        Set<String> channelList_6_GHz_SUB_2 = new TreeSet<>();
        Set<String> channelList_6_GHz_SUB_3 = new TreeSet<>();
        Set<String> channelList_6_GHz_SUB_4 = new TreeSet<>();

        Set<String> finalChannelList = new TreeSet<>();

        // For 2.4 GHz the result is the TreeSet built by getChannelsForBand itself, so callers
        // such as getEnabledChannels can add to it.
        if (mBandEnabled == WifiBand.WIFI_BAND_2_4_GHz) {
            channelList_2_4_G = getChannelsForBand(context, WifiBand.WIFI_BAND_2_4_GHz, is24GHz, is5GHz, is6GHz);
            if (channelList_2_4_G != null) {
                finalChannelList = channelList_2_4_G;
            }
        } else if (mBandEnabled == WifiBand.WIFI_BAND_5_GHz) {
            // 5 GHz is queried as its four sub-bands, each checked against its own range, and the
            // results are merged.
            channelList_5_GHz = getChannelsForBand(context, WifiBand.WIFI_BAND_5_GHz_SUB_1, is24GHz, is5GHz, is6GHz);
            if (channelList_5_GHz != null && channelList_5_GHz.size() > 0) {
                finalChannelList.addAll(channelList_5_GHz);
            }

            channelList_5_GHz_SUB_2 = getChannelsForBand(context, WifiBand.WIFI_BAND_5_GHz_SUB_2, is24GHz, is5GHz, is6GHz);
            if (channelList_5_GHz_SUB_2 != null && channelList_5_GHz_SUB_2.size() > 0) {
                finalChannelList.addAll(channelList_5_GHz_SUB_2);
            }

            channelList_5_GHz_SUB_3 = getChannelsForBand(context, WifiBand.WIFI_BAND_5_GHz_SUB_3, is24GHz, is5GHz, is6GHz);
            if (channelList_5_GHz_SUB_3 != null && channelList_5_GHz_SUB_3.size() > 0) {
                finalChannelList.addAll(channelList_5_GHz_SUB_3);
            }

            channelList_5_GHz_SUB_4 = getChannelsForBand(context, WifiBand.WIFI_BAND_5_GHz_SUB_4, is24GHz, is5GHz, is6GHz);
            if (channelList_5_GHz_SUB_4 != null && channelList_5_GHz_SUB_4.size() > 0) {
                finalChannelList.addAll(channelList_5_GHz_SUB_4);
            }

        } else if(mBandEnabled == WifiBand.WIFI_BAND_6_GHz){
            // 6 GHz is queried the same way, as its four sub-bands, and the results are merged.
            channelList_6_GHz = getChannelsForBand(context, WifiBand.WIFI_BAND_6_GHz_SUB_1, is24GHz, is5GHz, is6GHz);
            if (channelList_6_GHz!= null && channelList_6_GHz.size() > 0) {
                finalChannelList.addAll(channelList_6_GHz);
            }

            channelList_6_GHz_SUB_2 = getChannelsForBand(context, WifiBand.WIFI_BAND_6_GHz_SUB_2, is24GHz, is5GHz, is6GHz);
            if (channelList_6_GHz_SUB_2 != null && channelList_6_GHz_SUB_2.size() > 0) {
                finalChannelList.addAll(channelList_6_GHz_SUB_2);
            }

            channelList_6_GHz_SUB_3 = getChannelsForBand(context, WifiBand.WIFI_BAND_6_GHz_SUB_3, is24GHz, is5GHz, is6GHz);
            if (channelList_6_GHz_SUB_3!= null && channelList_6_GHz_SUB_3.size() > 0) {
                finalChannelList.addAll(channelList_6_GHz_SUB_3);
            }

            channelList_6_GHz_SUB_4 = getChannelsForBand(context, WifiBand.WIFI_BAND_6_GHz_SUB_4, is24GHz, is5GHz, is6GHz);
            if (channelList_6_GHz_SUB_4 != null && channelList_6_GHz_SUB_4.size() > 0) {
                finalChannelList.addAll(channelList_6_GHz_SUB_4);
            }
        }

        return finalChannelList;
    }

    /**
     * Picks the stored entries for the enabled bands and stores the result in the static
     * channelSet before returning it. With 2.4 and 5 on, the whole saved set is used as it is when
     * 6 GHz is unsupported or enabled; otherwise 2.4 and 5 are merged. With only one of 2.4 or 5
     * on, that band is joined with 6 GHz when 6 GHz is supported and enabled. The saved-set paths
     * return null when nothing is saved.
     */
    public static Set<String> getEnabledChannels(Context context, boolean is24GHz, boolean is5GHz,boolean is6GHz) {
        if (is24GHz && is5GHz) {
            if(VQOapp.is6GhzSupported) {
                if (is6GHz) {
                    channelSet = getSavedChannelList(context);
                } else {
                    // getBandChannels always returns a TreeSet, so addAll on it works.
                    channelSet = getBandChannels(context, WifiBand.WIFI_BAND_2_4_GHz, is24GHz, is5GHz, is6GHz);
                    Set<String> bandChannels = getBandChannels(context, WifiBand.WIFI_BAND_5_GHz, is24GHz, is5GHz, is6GHz);
                    channelSet.addAll(bandChannels);
                }
            }else{
                channelSet = getSavedChannelList(context);
            }
        } else if (is24GHz) {
            channelSet = getBandChannels(context, WifiBand.WIFI_BAND_2_4_GHz, is24GHz, is5GHz, is6GHz);
            if(VQOapp.is6GhzSupported&&is6GHz) {
                Set<String> bandChannels = getBandChannels(context, WifiBand.WIFI_BAND_6_GHz, is24GHz, is5GHz, is6GHz);
                channelSet.addAll(bandChannels);
            }
        } else if (is5GHz) {
            channelSet = getBandChannels(context, WifiBand.WIFI_BAND_5_GHz, is24GHz, is5GHz, is6GHz);
            if(VQOapp.is6GhzSupported&&is6GHz) {
                Set<String> bandChannels = getBandChannels(context, WifiBand.WIFI_BAND_6_GHz, is24GHz, is5GHz, is6GHz);
                channelSet.addAll(bandChannels);
            }
        } else if(VQOapp.is6GhzSupported&&is6GHz) {
            channelSet = getBandChannels(context, WifiBand.WIFI_BAND_6_GHz, is24GHz, is5GHz, is6GHz);
        }
        return channelSet;
    }

    /**
     * Any exception, including one from a null connection info, is logged and yields null, which
     * the caller treats as an unknown frequency.
     */
    @Nullable
    private static Integer getCurrentApFrequency(SlnkVqoServiceImpl commandSender){
        try {
            return commandSender.getWifiManager().getConnectionInfo(VQOapp.getAppContext().getPackageName()).getFrequency();
        } catch (Exception e) {
            VQOapp.logException("SlnkVQOChSelUtils", "Error getting current AP frequency", e);
            return null;
        }
    }
}
