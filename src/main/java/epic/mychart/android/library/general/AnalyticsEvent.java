/*
 * An immutable value describing one usage event, with a readable form from toString.
 */
package epic.mychart.android.library.general;

/**
 * A usage event: what area, whether the user viewed (Get) or sent (Put), and a description.
 */
public class AnalyticsEvent {
    public enum EventType {
        CustomerServiceRequest, MedicalAdviceRequest, Messaging
    }

    public enum Method {
        Get, Put
    }

    private final EventType eventType;
    private final Method method;
    private final String description;

    public AnalyticsEvent(EventType eventType, Method method, String description) {
        this.eventType = eventType;
        this.method = method;
        this.description = description;
    }

    @Override
    public String toString() {
        // For example, Messaging, Get and "inbox" give "Messaging Get: inbox"; a null field prints
        // as "null".
        return eventType + " " + method + ": " + description;
    }
}
