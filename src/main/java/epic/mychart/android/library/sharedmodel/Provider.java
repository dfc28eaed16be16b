/*
 * Holds a provider's name and, optionally, the department parsed from the provider's nested
 * department element. Whether parse reads that element is fixed at construction by
 * readsDepartment. That flag is also written to and read from the Parcel, so a rebuilt provider
 * keeps the same setting.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A provider seen at an appointment, with the department the provider works in.
 */
public class Provider implements IParcelable {
    private final boolean readsDepartment;
    private String name;
    private Department department;

    /**
     * Used by list parsing; reads the nested department like {@link #Provider(boolean)} with true.
     */
    public Provider() {
        this(true);
    }

    /**
     * @param readsDepartment whether parse reads the provider's nested Department element
     */
    public Provider(boolean readsDepartment) {
        this.readsDepartment = readsDepartment;
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "name":
                        name = parser.nextText();
                        break;
                    case "department":
                        // When readsDepartment is false, department stays null, so getDepartment
                        // and getDepartmentName return null.
                        if (readsDepartment) {
                            // The department is parsed into a fresh object up to the end of its
                            // own element and assigned only after that parse returns.
                            Department parsed = new Department();
                            parsed.parse(parser, JsonUtil.getTagName(parser));
                            department = parsed;
                        }
                        break;
                }
            }
            tokenType = parser.next();
        }
    }

    public String getName() {
        return name;
    }

    public Department getDepartment() {
        return department;
    }

    public String getDepartmentName() {
        // Returns null when no department was read, instead of throwing.
        return department == null ? null : department.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(readsDepartment ? 1 : 0);
        dest.writeString(name);
        // writeParcelable also accepts a null department, and readParcelable then returns null, so
        // a provider without a department survives the round trip.
        dest.writeParcelable(department, flags);
    }

    public Provider(Parcel in) {
        readsDepartment = in.readInt() == 1;
        name = in.readString();
        // Department's class loader is passed so the nested Department class can be found when the
        // Parcel is read.
        department = in.readParcelable(Department.class.getClassLoader());
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
