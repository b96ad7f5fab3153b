/*
 * Keeps every VpnProfile in a map keyed by UUID string, guarded by the singleton's lock and
 * mirrored as one serialized file per profile; getInstance creates the singleton and loads files
 * and preferences once, so instance methods always see loaded data. The active profile, connected
 * profile and chosen group are static fields outside that lock. The connected profile's UUID and
 * the group's JSON also live in the "vpnprofiles" preferences, so they survive a restart.
 */
package cc.garmenix.yunfan.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The VPN profiles by UUID (saved as files under files/profiles), the active one (last parsed),
 * the connected one, and the server group the user chose in the server list.
 */
public class ProfileManager {
    private static final String PREFS = "vpnprofiles";
    private static final String KEY_CONNECTED = "connected";
    private static final String KEY_GROUP = "group";

    private static ProfileManager instance;
    /**
     * Set by setActiveProfile and read only as the fallback in getCurrentProfile.
     */
    private static VpnProfile activeProfile;
    /**
     * Kept in step with the KEY_CONNECTED preference, which lets it survive a restart.
     */
    private static VpnProfile connectedProfile;
    private static ProxyConfig currentGroup;

    private final Map<String, VpnProfile> profiles = new HashMap<>();
    /**
     * Set by loadProfiles and again by saveProfile; clearProfiles relies on it being set, which
     * getInstance ensures.
     */
    private File profileDir;

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            // Loading happens once, inside the class lock, so two threads cannot create two
            // instances.
            instance.loadProfiles(context);
        }
        return instance;
    }

    /**
     * Reads the saved profiles, the connected profile and the chosen group back from storage.
     */
    public synchronized void loadProfiles(Context context) {
        profileDir = new File(context.getFilesDir(), "profiles");
        File[] files = profileDir.listFiles();
        if (files != null) {
            for (File file : files) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    VpnProfile profile = (VpnProfile) in.readObject();
                    // The map key is the UUID stored inside the file, not the file name; loading
                    // again replaces entries that have the same key.
                    profiles.put(profile.getUuid().toString(), profile);
                } catch (IOException | ClassNotFoundException e) {
                    // A file that cannot be read, or whose class is unknown, is logged and
                    // skipped; the other files still load.
                    VpnStatus.logException("Loading profile " + file.getName(), e);
                }
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String connected = prefs.getString(KEY_CONNECTED, null);
        // A stored UUID whose file is gone leaves connectedProfile as it was.
        if (connected != null && profiles.containsKey(connected))
            connectedProfile = profiles.get(connected);
        // A missing or malformed group gives null.
        currentGroup = groupFromJson(prefs.getString(KEY_GROUP, null));
    }

    /**
     * The connected profile, else the one parsed last.
     */
    public VpnProfile getCurrentProfile() {
        return connectedProfile != null ? connectedProfile : activeProfile;
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            // name.equals means a profile with a null name never matches; when names repeat, the
            // first one in HashMap order wins.
            if (name.equals(profile.name))
                return profile;
        }
        return null;
    }

    public static VpnProfile getProfileByUuid(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            return uuid == null ? null : manager.profiles.get(uuid);
        }
    }

    public static void setActiveProfile(VpnProfile profile) {
        activeProfile = profile;
    }

    /**
     * Forgets every profile, saved ones included.
     */
    public synchronized void clearProfiles() {
        profiles.clear();
        // Deletes the files too, but connectedProfile and the stored connected UUID are left as
        // they are.
        File[] files = profileDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public synchronized void addProfile(VpnProfile profile) {
        // Memory only; nothing is written until saveProfile.
        profiles.put(profile.getUuid().toString(), profile);
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            manager.profiles.put(profile.getUuid().toString(), profile);
            // Rebuilds profileDir and creates the folder, which does not exist before the first
            // save.
            manager.profileDir = new File(context.getFilesDir(), "profiles");
            manager.profileDir.mkdirs();
            // Files are named by UUID with ".vp", but loadProfiles reads every file in the folder
            // whatever its name.
            File file = new File(manager.profileDir, profile.getUuid() + ".vp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(profile);
            } catch (IOException e) {
                VpnStatus.logException("Saving profile " + file.getName(), e);
            }
        }
    }

    public static void setConnectedProfile(Context context, VpnProfile profile) {
        connectedProfile = profile;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CONNECTED, profile.getUuid().toString()).commit();
    }

    public static void clearConnectedProfile(Context context) {
        connectedProfile = null;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CONNECTED).commit();
    }

    /**
     * The server group chosen in the server list, sent with the next connect; null when none.
     */
    public ProxyConfig getCurrentGroup() {
        return currentGroup;
    }

    public static void setCurrentGroup(ProxyConfig group) {
        currentGroup = group;
    }

    /**
     * Stores the chosen group so that it outlives the process; null clears it.
     */
    public static void saveGroup(Context context, ProxyConfig group) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (group == null) {
            editor.remove(KEY_GROUP);
        } else {
            try {
                // These keys must match groupFromJson, where name, countryname and ip are optional
                // and the int fields are required.
                JSONObject json = new JSONObject();
                json.put("id", group.id);
                json.put("name", group.name);
                json.put("type", group.type);
                json.put("level", group.level);
                json.put("country", group.country);
                json.put("countryname", group.countryName);
                json.put("defaultserver", group.defaultServer);
                json.put("ip", group.ip);
                editor.putString(KEY_GROUP, json.toString());
            } catch (JSONException e) {
                // On a JSON error nothing is put, so the commit below keeps the group stored
                // before.
                VpnStatus.logException("Saving group", e);
            }
        }
        editor.commit();
    }

    private static ProxyConfig groupFromJson(String text) {
        if (text == null)
            return null;
        try {
            JSONObject json = new JSONObject(text);
            ProxyConfig group = new ProxyConfig();
            // A missing or non-numeric int field throws, and the whole group comes back as null.
            group.id = json.getInt("id");
            // put drops a null name from the JSON, so optString's null fallback turns it back into
            // null.
            group.name = json.optString("name", null);
            group.type = json.getInt("type");
            group.level = json.getInt("level");
            group.country = json.getInt("country");
            group.countryName = json.optString("countryname", null);
            group.defaultServer = json.getInt("defaultserver");
            group.ip = json.optString("ip", null);
            return group;
        } catch (JSONException e) {
            return null;
        }
    }
}
