/*
 * Names the four attachment pickers and maps each one to its request code and back.
 */
package com.brivitra.patientengagement.core.utilities.file;

/**
 * Ways to pick a file for an attachment. The value doubles as the activity request code.
 */
public enum FileChooserType {
    ImageChooser(101),
    ImageTaker(102),
    VideoChooser(103),
    VideoTaker(104);

    private final int value;

    FileChooserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null for a value that is not a chooser's.
     */
    public static FileChooserType fromValue(int value) {
        // Searches the four values in order; a code from an unrelated request, such as 7, returns
        // null rather than throwing.
        for (FileChooserType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
