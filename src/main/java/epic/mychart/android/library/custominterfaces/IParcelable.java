package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

/**
 * A web-service object that can also travel in an Intent or Bundle.
 */
public interface IParcelable extends Parcelable, ResponseObject {
}
