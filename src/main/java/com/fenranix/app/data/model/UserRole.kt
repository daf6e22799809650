/*
 * Lists account roles; UserProfile defaults each new profile to STUDENT.
 */
package com.fenranix.app.data.model

enum class UserRole { STUDENT, SCHOOL_ADMIN, SUPER_ADMIN }
