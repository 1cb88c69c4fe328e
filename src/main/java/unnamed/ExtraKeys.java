/*
 * Holds the intent extra key under which a book id is passed to MainActivity.
 */
package unnamed;

public class ExtraKeys {
    public static final String BOOK_ID = "bookId";
}
