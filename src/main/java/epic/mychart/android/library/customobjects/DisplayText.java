/*
 * Holds display text until a Context is available: a string resource id, a fixed string, or a
 * provider that is called each time. Objects can keep their text without keeping a Context.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

/**
 * Text shown on screen that is resolved only when a Context is at hand.
 */
public abstract class DisplayText {
    public abstract String getText(Context context);

    public static class ResourceText extends DisplayText {
        private final int resourceId;

        public ResourceText(int resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public String getText(Context context) {
            return context.getString(resourceId);
        }
    }

    public static class LiteralText extends DisplayText {
        private final String text;

        public LiteralText(String text) {
            this.text = text;
        }

        @Override
        public String getText(Context context) {
            // The context is not used, and the stored string is returned as it is, null included.
            return text;
        }
    }

    public static class ComputedText extends DisplayText {
        private final TextProvider provider;

        public ComputedText(TextProvider provider) {
            this.provider = provider;
        }

        @Override
        public String getText(Context context) {
            // The provider runs on every call and nothing is cached, so the text can differ
            // between calls.
            return provider.createText(context);
        }

        public interface TextProvider {
            String createText(Context context);
        }
    }
}
