/*
 * Checks that IdCard reads gender, birth date and province from an 18-character ID number, and
 * gender and birth date from a 15-digit one. It also checks that an impossible date, a wrong
 * length or non-digits give empty strings.
 */
package com.fenranix.app.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

class IdCardTest {
    @Test fun readsGenderBirthDateAndProvince() {
        val id = "11010519491231002X"
        assertEquals("女", IdCard.gender(id))
        assertEquals("1949-12-31", IdCard.birthDate(id))
        assertEquals("北京市", IdCard.nativePlace(id))
        assertEquals("男", IdCard.gender("440301800101101"))
        assertEquals("1980-01-01", IdCard.birthDate("440301800101101"))
    }

    @Test fun invalidNumbersGiveNothing() {
        for (id in listOf("11010519491331002X", "1101051949123100", "abc")) {
            assertEquals("", IdCard.gender(id))
            assertEquals("", IdCard.birthDate(id))
            assertEquals("", IdCard.nativePlace(id))
        }
    }
}
