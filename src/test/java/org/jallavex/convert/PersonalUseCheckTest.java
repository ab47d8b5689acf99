package org.jallavex.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J16: the personal-use check of a book's account against the licence.
 */
class PersonalUseCheckTest {

    @Test
    void accountCheckNeedsAValidLicenceAndAUserId(@TempDir Path dir) {
        System.setProperty("jallavex.dir", dir.toString());
        Book b = new Book();

        Exception e = assertThrows(Exception.class, () -> PersonalUseCheck.instance.checkLicenseForUserId(b));
        assertTrue(e.getMessage().startsWith("No user ID or API available"), e.getMessage());

        b.set(BookElement.user_id, "A123456");
        e = assertThrows(Exception.class, () -> PersonalUseCheck.instance.checkLicenseForUserId(b));
        assertTrue(e.getMessage().startsWith("Invalid user id"), e.getMessage());

        // A demo licence has no account count, so no account is added to it.
        b.set(BookElement.user_id, "amzn1.account.READER0012345678");
        e = assertThrows(IOException.class, () -> PersonalUseCheck.instance.checkLicenseForUserId(b));
        assertTrue(e.getMessage().startsWith("Valid License required"), e.getMessage());
    }
}
