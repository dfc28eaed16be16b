/*
 * Describes something patient education can be offered for: the kind of education, the ID of the
 * record it concerns, the search words, and whether a source exists.
 */
package com.brivitra.patientengagement.core.inlineeducation;

/**
 * Something patient education can be offered for: the kind of education, the record it is about,
 * and the words to search for.
 */
public interface IInlineEducationSource {
    InlineEducationContextProvider.InlineEducationType getInlineEducationContext();

    String getInlineEducationContextID();

    String getInlineEducationSearchTerm();

    boolean hasEducationSource();
}
