/*
 * Holds one task attached to a message: name, objectId, numeric type, completion flag and
 * ticketId. parse fills it from a MessageTask XML element, matching tag names without regard to
 * case. The Parcel constructor reads back, in the same order, what writeToParcel wrote.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageTask implements ResponseObject, Parcelable
{
    private String name;
    private String objectId;
    private int type;
    private boolean completed;
    private String ticketId;

    // ctor
    public MessageTask()
    {
    }

    // Getters
    public String getTicketId()
    {
        return ticketId;
    }

    public int getType()
    {
        return type;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    // Setters
    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }

    private void setTicketId(String ticketId)
    {
        this.ticketId = ticketId;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order name, objectId, type, completed, ticketId must match the Parcel constructor;
        // completed travels as a one-element boolean array.
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeInt(type);
        dest.writeBooleanArray(new boolean[]{completed});
        dest.writeString(ticketId);
    }

    public String getObjectId()
    {
        return objectId;
    }

    public String getName()
    {
        return name;
    }

    public MessageTask(Parcel source)
    {
        // Length 1 matches the single boolean the writer packed.
        boolean[] completedArray = new boolean[1];
        name = source.readString();
        objectId = source.readString();
        type = source.readInt();
        source.readBooleanArray(completedArray);
        completed = completedArray[0];
        ticketId = source.readString();
    }

    public static final Creator<MessageTask> CREATOR = new Creator<MessageTask>()
    {
        @Override
        public MessageTask createFromParcel(Parcel source)
        {
            return new MessageTask(source);
        }

        @Override
        public MessageTask[] newArray(int size)
        {
            return new MessageTask[size];
        }
    };

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException
    {
        // Steps past the opening element, then reads until JsonUtil.continueParsing reports the
        // end of returnTag; a tag that matches none of the branches is passed over.
        int event = parser.next();
        String tag;

        while (JsonUtil.continueParsing(parser, event, returnTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                tag = JsonUtil.getTagName(parser);
                if (tag.equalsIgnoreCase("Name"))
                {
                    setName(parser.nextText());
                }
                else if (tag.equalsIgnoreCase("ObjectID"))
                {
                    setObjectId(parser.nextText());
                }
                else if (tag.equalsIgnoreCase("IsCompleted"))
                {
                    // Only "true" in any case sets completed; any other text clears it.
                    setCompleted(Boolean.valueOf(parser.nextText()));
                }
                else if (tag.equalsIgnoreCase("Type"))
                {
                    // Non-numeric text leaves type at its previous value, which is 0 for a new
                    // task.
                    try
                    {
                        setType(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException e)
                    {
                        // noop
                    }
                }
                else if (tag.equalsIgnoreCase("TicketId"))
                {
                    setTicketId(parser.nextText());
                }
            }
            event = parser.next();
        }
    }

}
