/*
 * Holds the fixed, ordered list of book fields that are offered for tag editing, built once when
 * the single enum constant is created.
 */
package org.jallavex.convert;

import java.util.ArrayList;
import java.util.List;

import org.jallavex.books.BookElement;

public enum TagEditor {
  instance;

  private final List<BookElement> editableElements;

  /**
   * The order of these add calls is the order in which getEditableElements returns the fields.
   */
  TagEditor() {
    editableElements = new ArrayList<>();

    editableElements.add(BookElement.title);
    editableElements.add(BookElement.title_short);
    editableElements.add(BookElement.info_link);
    editableElements.add(BookElement.author);
    editableElements.add(BookElement.author_link);
    editableElements.add(BookElement.narrated_by);
    editableElements.add(BookElement.product_id);
    editableElements.add(BookElement.asin);
    editableElements.add(BookElement.release_date);
    editableElements.add(BookElement.purchase_date);
    editableElements.add(BookElement.publisher);
    editableElements.add(BookElement.genre);
    editableElements.add(BookElement.copyright);
    editableElements.add(BookElement.series_name);
    editableElements.add(BookElement.series_link);
    editableElements.add(BookElement.series_sequence);
    editableElements.add(BookElement.language);
    editableElements.add(BookElement.abridged);
    editableElements.add(BookElement.podcast);
    editableElements.add(BookElement.rating_average);
    editableElements.add(BookElement.rating_count);
    editableElements.add(BookElement.read_status);
  }

  /**
   * Returns the same list on every call, so any change a caller makes is seen by every other
   * caller.
   */
  public List<BookElement> getEditableElements() {
    return editableElements;
  }
}
