/*
 * Models one patient the user can switch to, filled from the sign-in response, from XML through
 * parse, or from a Parcel when passed between screens. The IPEPatient methods read these fields:
 * the account id also serves as the WPRID and the identifier, the nickname and photo feed a person
 * bitmap, and the colour index is looked up in ServerSettingsStore, with the default colour used
 * when that gives 0. Feature access is a set of names that hasSecurityPoint checks. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.SpannableHelper;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A patient the signed-in user may open: the user's own record (made from the sign-in response)
 * or a proxy access read from the patientAccesses service.
 */
public class PatientAccess implements IParcelable, IPEPatient {
    private String name;
    private String displayName;
    /**
     * Starts as the empty string, but the setter, the parser and the Parcel can still store null,
     * which getAccountId turns back into the empty string.
     */
    private String accountId = "";
    private String homeUrl;
    private int colorIndex;
    private String photoData;
    private boolean self;
    private int index;
    /**
     * Set only by callers through setFormattedAccountId; a Parcel round trip keeps its text but
     * drops any spans, since it is written as a String.
     */
    private CharSequence formattedAccountId;
    /**
     * Filled from enabledfeatures or from the response's enabled features, and only ever added to,
     * never cleared.
     */
    private final Set<String> securityPoints = new HashSet<>();

    public PatientAccess() {
    }

    /**
     * The signed-in user's own record; the values are copied from the response.
     */
    public PatientAccess(AuthenticateResponse response) {
        self = true;
        // A blank or whitespace-only name falls back to the legal name, e.g. name " " with legal
        // name "Ann Lee" gives "Ann Lee".
        name = StringUtils.isNullOrWhiteSpace(response.getName()) ? response.getLegalName() : response.getName();
        displayName = response.getNickname(null, false);
        accountId = response.getAccountId();
        homeUrl = response.getHomeUrl();
        colorIndex = response.getColorIndex();
        photoData = response.getPhotoData();
        securityPoints.addAll(response.getEnabledFeatures());
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads events until JsonUtil.continueParsing reports the end tag; each tag name is
        // lower-cased before the switch, so "AccountID" and "accountid" both match.
        int eventType = parser.next();
        while (JsonUtil.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "name":
                        name = parser.nextText();
                        break;
                    case "displayname":
                        displayName = parser.nextText();
                        break;
                    case "accountid":
                        accountId = parser.nextText();
                        break;
                    case "homeurl":
                        homeUrl = parser.nextText();
                        break;
                    case "colorindex":
                        try {
                            // A value that is not an integer, such as "x", is ignored and the
                            // earlier colour index (0 on a new object) stays.
                            colorIndex = Integer.parseInt(parser.nextText().trim());
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    case "photo":
                        photoData = parser.nextText();
                        break;
                    case "enabledfeatures":
                        JsonUtil.readStringList(parser, eventType, securityPoints, "enabledfeatures");
                        break;
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * True only for an object built from the sign-in response, or a Parcel copy of one; parse and
     * the empty constructor leave it false.
     */
    public boolean isSelf() {
        return self;
    }

    public String getAccountId() {
        // Never returns null, so the WPRID and identifier getters and their callers get an empty
        // string instead.
        return accountId == null ? "" : accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public CharSequence getFormattedAccountId() {
        return formattedAccountId;
    }

    public void setFormattedAccountId(CharSequence formattedAccountId) {
        this.formattedAccountId = formattedAccountId;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    @Override
    public String getWPRID() {
        return getAccountId();
    }

    @Override
    public String getIdentifier() {
        return getAccountId();
    }

    @Override
    public String getFullname() {
        return name;
    }

    /**
     * The display name, else the full name; with truncateName only the first word.
     */
    @Override
    public String getNickname(Context context, boolean truncateName) {
        // A blank display name falls back to the full name, which may itself be null.
        String nickname = StringUtils.isNullOrWhiteSpace(displayName) ? name : displayName;
        if (truncateName && nickname != null && nickname.trim().contains(" ")) {
            // Example: "  Mary Ann " trims to "Mary Ann", splits on runs of whitespace and gives
            // "Mary"; a value with no inner space, such as " Ann ", is returned untrimmed.
            nickname = nickname.trim().split("\\s+")[0];
        }
        return nickname;
    }

    @Override
    public Bitmap getPhoto(Context context, boolean displayColorIfNoPhoto) {
        Bitmap photo = null;
        if (!TextUtils.isEmpty(photoData)) {
            // Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
            // yields null for bytes that are not an image, leaving photo null.
            byte[] bytes = Base64.decode(photoData, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (displayColorIfNoPhoto) {
            // 150 dp converted to pixels; at density 2.0 the bitmap side is 300.
            int size = (int) (150 * context.getResources().getDisplayMetrics().density);
            // The bitmap helper receives the decoded photo, which may be null, together with the
            // patient's colour and untruncated nickname.
            return SpannableHelper.createPersonBitmap(context, photo, getColor(context), getNickname(context, false), size);
        }
        return photo;
    }

    @Override
    public int getColor(Context context) {
        // The store returns 0 for an index outside 1-7, which is read as no colour; e.g.
        // colorIndex 0 falls through to the default colour.
        int color = ServerSettingsStore.getColor(context, colorIndex);
        return color != 0 ? color : ServerSettingsStore.getDefaultColor(context, null);
    }

    @Override
    public int getTextColor(Context context) {
        int color = ServerSettingsStore.getTextColor(context, colorIndex);
        return color != 0 ? color : ServerSettingsStore.getDefaultTextColor(context, null);
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // Only the query is upper-cased, with Locale.US, so a stored name matches only if it is
        // already upper case; a null argument throws NullPointerException.
        return securityPoints.contains(securityPoint.toUpperCase(Locale.US));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeInt(colorIndex);
        dest.writeString(photoData);
        // The boolean is written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(self ? 1 : 0);
        dest.writeInt(index);
        dest.writeString(formattedAccountId == null ? null : formattedAccountId.toString());
        // The set is copied to a list because Parcel writes lists; order is not kept, which does
        // not matter once read back into a set.
        dest.writeStringList(new ArrayList<>(securityPoints));
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field needs the same position in
     * both.
     */
    protected PatientAccess(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        accountId = in.readString();
        homeUrl = in.readString();
        colorIndex = in.readInt();
        photoData = in.readString();
        self = in.readInt() == 1;
        index = in.readInt();
        // Read back as a plain String, so any spans given to setFormattedAccountId are gone.
        formattedAccountId = in.readString();
        List<String> points = new ArrayList<>();
        in.readStringList(points);
        securityPoints.addAll(points);
    }

    public static final Parcelable.Creator<PatientAccess> CREATOR = new Parcelable.Creator<PatientAccess>() {
        @Override
        public PatientAccess createFromParcel(Parcel source) {
            return new PatientAccess(source);
        }

        @Override
        public PatientAccess[] newArray(int size) {
            return new PatientAccess[size];
        }
    };
}
