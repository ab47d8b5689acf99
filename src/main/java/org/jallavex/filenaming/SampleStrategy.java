/*
 * Naming presets; SampleStrategies gives each one a label and a path template.
 */
package org.jallavex.filenaming;

public enum SampleStrategy {
    title,
    asin,
    author_title,
    genre_author_series_title,
    author_series_title,
    custom;


}
