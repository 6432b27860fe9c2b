/*
 * Describes one layout: size, gravity, orientation and an ordered list of PanelConfig panels, plus
 * an id that the caller supplies. It reads three text forms: text passed to Locator.resolve, a
 * versioned newline format that toString writes back, and an older unversioned format in
 * fromString. It also travels across a Parcel. usesAdvancedLayout checks the same fields to report
 * whether any of several non-default settings is in use. The id is left out of equals and
 * hashCode, so copies stored under different ids compare equal.
 */
package unnamed;

import com.squareup.moshi.Json;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

public final class Profile implements Parcelable {

    @SuppressWarnings("unused") /* Parcelable */
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {

        @Override
        public final Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public final Profile[] newArray(int size) {
            return new Profile[size];
        }

    };

    @Json(name = "version")
    private int version = 1;

    @Json(name = "name")
    public String name = "";

    @Json(name = "description")
    public String description = "";

    @Json(name = "percentageBasedWidth")
    public boolean percentageBasedWidth = false;

    @Json(name = "width")
    public int width = 100;

    @Json(name = "height")
    public int height = 2;

    @Json(name = "orientation")
    public int orientation = 0;

    @Json(name = "gravity")
    public int gravity = Gravity.TOP | Gravity.RIGHT;

    @Json(name = "belowStatusBar")
    public boolean belowStatusBar = false;

    @Json(name = "monitors")
    public List<PanelConfig> monitors = new ArrayList<>();

    /**
     * -1 marks a profile with no storage id yet; ProfileStorage.save then picks a free one.
     */
    public int id = -1;

    /**
     * Starts with one default panel; fromString clears it before adding the parsed panels.
     */
    public Profile() {
        monitors.add(new PanelConfig());
    }

    /**
     * Parses the format toString writes: version, name, description, percentage flag, width,
     * height, orientation, gravity, belowStatusBar, panel count, then one PanelConfig line per
     * panel. Example: "1\nA\nB\nfalse\n100\n2\n0\n53\nfalse\n1\n0,0,-12434878,-1,1.0,-2" gives one
     * default panel. This constructor does not add the no-arg default panel. A missing line or a
     * bad number throws to the caller.
     */
    public Profile(int id, String buffer) {
        this.id = id;
        String[] tokens = buffer.split("\\n");
        int offset = 0;

        version = Integer.parseInt(tokens[offset]);
        offset++;

        name = tokens[offset];
        offset++;

        description = tokens[offset];
        offset++;

        // parseBoolean yields true only for "true" in any letter case; any other text gives false.
        percentageBasedWidth = Boolean.parseBoolean(tokens[offset]);
        offset++;

        width = Integer.parseInt(tokens[offset]);
        offset++;

        height = Integer.parseInt(tokens[offset]);
        offset++;

        orientation = Integer.parseInt(tokens[offset]);
        offset++;

        gravity = Integer.parseInt(tokens[offset]);
        offset++;

        belowStatusBar = Boolean.parseBoolean(tokens[offset]);
        offset++;

        int monitorCount = Integer.parseInt(tokens[offset]);
        offset++;
        for (int i = 0; i < monitorCount; i++) {
            monitors.add(PanelConfig.parse(tokens[offset + i]));
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected Profile(Parcel in) {
        name = in.readString();
        description = in.readString();
        version = in.readInt();
        width = in.readInt();
        percentageBasedWidth = in.readByte() != 0;
        height = in.readInt();
        orientation = in.readInt();
        gravity = in.readInt();
        monitors = new ArrayList<>();
        //noinspection unchecked
        in.readList(this.monitors, PanelConfig.class.getClassLoader());
        belowStatusBar = in.readByte() != 0;
        id = in.readInt();
    }

    public final void clearMonitors() {
        monitors.clear();
    }

    public final void addMonitor(PanelConfig config) {
        monitors.add(config);
    }

    /**
     * Newlines become spaces so the value stays on one line of the toString format; an embedded
     * newline would shift every later token.
     */
    public final void setDescription(String description) {
        this.description = description.replace("\r\n", " ").replace("\n", " ");
    }

    /**
     * Parses the older format: name, description, width, height, orientation, gravity,
     * belowStatusBar, panel count and panel lines, with no version or percentage flag. A width of
     * -1 means percentage width and becomes 100. Only NumberFormatException becomes a null result;
     * a missing line or a bad panel line still throws.
     */
    public static Profile fromString(String buffer) {
        String[] tokens;
        int offset;
        Profile p;
        try {
            tokens = buffer.split("\\n");
            offset = 0;
            p = new Profile();
            p.monitors.clear();
            p.name = tokens[offset];
            offset++;

            p.description = tokens[offset];
            offset++;

            p.width = Integer.parseInt(tokens[offset]);
            offset++;
            if (p.width == -1) {
                p.percentageBasedWidth = true;
                p.width = 100;
            }

            p.height = Integer.parseInt(tokens[offset]);
            offset++;

            p.orientation = Integer.parseInt(tokens[offset]);
            offset++;

            p.gravity = Integer.parseInt(tokens[offset]);
            offset++;

            p.belowStatusBar = Boolean.parseBoolean(tokens[offset]);
            offset++;

            int monitorCount = Integer.parseInt(tokens[offset]);
            offset++;
            for (int i = 0; i < monitorCount; i++) {
                p.monitors.add(PanelConfig.parse(tokens[offset + i]));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return p;
    }

    public static Profile fromJson(int id, String json) {
        // The caller's id is set on the result after resolving.
        Profile p = Locator.resolve(Profile.class, json);
        p.id = id;
        return p;
    }

    /**
     * Example: one panel, orientation 0, not below the status bar, panel type 0 and showOnlyCore
     * -2 gives false. Adding a second panel, or setting showOnlyCore to 0, gives true. Panel type
     * 2 counts only below API 26.
     */
    public final boolean usesAdvancedLayout() {
        if (monitors.size() > 1) {
            return true;
        } else if (orientation != 0) {
            return true;
        } else if (belowStatusBar) {
            return true;
        } else {
            for (PanelConfig monitor : monitors) {
                if (monitor.type == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return true;
                } else if (monitor.showOnlyCore != -2) {
                    return true;
                }
            }
            return false;
        }
    }

    public final void setName(String name) {
        this.name = name.replace("\r\n", " ").replace("\n", " ");
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Profile that = (Profile) o;

        // The id is excluded here, matching hashCode.
        return belowStatusBar == that.belowStatusBar && percentageBasedWidth == that.percentageBasedWidth && version == that.version && gravity == that.gravity && height == that.height && orientation == that.orientation && width == that.width
                && (description != null ? description.equals(that.description) : that.description == null) && (monitors != null ? monitors.equals(that.monitors) : that.monitors == null) && (name != null ? name.equals(that.name) : that.name == null);

    }

    @Override
    public final int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + orientation;
        result = 31 * result + gravity;
        result = 31 * result + version;
        result = 31 * result + (belowStatusBar ? 1 : 0);
        result = 31 * result + (percentageBasedWidth ? 1 : 0);
        result = 31 * result + (monitors != null ? monitors.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Writes the versioned format read by Profile(int, String). Each panel line has six comma
        // fields, so PanelConfig.parse takes its six-field branch.
        String str = version + "\n";
        str += name + "\n";
        str += description + "\n";
        str += percentageBasedWidth + "\n";
        str += width + "\n";
        str += height + "\n";
        str += orientation + "\n";
        str += gravity + "\n";
        str += belowStatusBar + "\n";

        str += monitors.size() + "\n";
        for (PanelConfig config : this.monitors) {
            String line = config.type + "," + config.orientation + "," + config.backgroundColor + "," + config.foregroundColor + "," + config.weight + "," + config.showOnlyCore;
            str += line + "\n";
        }
        return str;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(version);
        dest.writeInt(width);
        dest.writeByte((byte) (percentageBasedWidth ? 1 : 0));
        dest.writeInt(height);
        dest.writeInt(orientation);
        dest.writeInt(gravity);
        dest.writeList(monitors);
        dest.writeByte((byte) (belowStatusBar ? 1 : 0));
        dest.writeInt(id);
    }

}
