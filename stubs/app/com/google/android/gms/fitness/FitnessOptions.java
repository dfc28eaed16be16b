// Stand-in for Google Fit's access options (Google's fitness service, not served here): the
// options the fitness linking asks permission for. It carries nothing.
package com.google.android.gms.fitness;

public final class FitnessOptions
{
    private FitnessOptions()
    {
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Lacks Google Fit's addDataType, so every FitnessOptions built here asks for nothing.
     */
    public static final class Builder
    {
        public FitnessOptions build()
        {
            return new FitnessOptions();
        }
    }
}
