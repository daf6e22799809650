/*
 * Defines the string keys that name subpages, grouped by feature area such as campus services,
 * files, courses, notes, market and the admin console. Each key is a compile-time constant holding
 * a lowercase hyphenated string, so callers pass and compare plain Strings rather than an enum
 * type. All values listed are distinct.
 */
package com.fenranix.app.ui.navigation

/**
 * Because these are String constants and not an enum, the compiler does not limit a subpage
 * parameter to this set; any other string is accepted and matches none of these keys.
 */
object SubpageType {
    // ── 校园 ───────────────────────────────────────────────────
    const val CAMPUS_PAY = "campus-pay"
    const val CAMPUS_TIMETABLE = "campus-timetable"
    const val CAMPUS_CARD = "campus-card"
    const val CAMPUS_MAP = "campus-map"
    const val CAMPUS_SCORE = "campus-score"
    const val CAMPUS_EXAM = "campus-exam"
    const val CAMPUS_CLASS = "campus-class"
    const val CAMPUS_LIB_SEATS = "campus-lib-seats"
    const val CAMPUS_MEAL = "campus-meal"
    const val CAMPUS_PRINT = "campus-print"
    /**
     * campus-lib is a prefix of campus-lib-seats, and likewise market-chat of market-chats,
     * admin-user of admin-users and admin-user-new, and admin-parsing of admin-parsing-target, so
     * keys must be matched by exact equality; a prefix test would confuse them.
     */
    const val CAMPUS_LIB = "campus-lib"
    const val CAMPUS_NET = "campus-net"

    // ── 文件 ───────────────────────────────────────────────────
    const val FILE_PREVIEW = "file-preview"
    /**
     * Unlike its neighbours this key carries no file- prefix, so a check on that prefix alone
     * would not catch it.
     */
    const val FOLDER = "folder"
    const val FILE_SHARE_TRANSFER = "file-share-transfer"
    const val FILE_SHARES = "file-shares"

    // ── 课程视频 ────────────────────────────────────────────────
    const val COURSE_DETAIL = "course-detail"
    const val COURSE_PLAY = "course-play"
    const val COURSE_ALL = "course-all"

    // ── 笔记 ────────────────────────────────────────────────────
    const val NOTE_ALL = "note-all"
    const val NOTE_DETAIL = "note-detail"
    const val NOTE_NEW = "note-new"

    // ── 活动 ────────────────────────────────────────────────────
    const val EVENT_DETAIL = "event-detail"
    const val EVENT_NEW = "event-new"

    // ── 墙 ─────────────────────────────────────────────────────
    const val WALL_DETAIL = "wall-detail"
    const val WALL_NEW = "wall-new"
    const val WALL_EDIT = "wall-edit"

    // ── 市场 ────────────────────────────────────────────────────
    const val MARKET_DETAIL = "market-detail"
    const val MARKET_CHAT = "market-chat"
    const val MARKET_NEW = "market-new"
    const val MARKET_EDIT = "market-edit"
    const val MARKET_CHATS = "market-chats"

    // ── 卖家 ────────────────────────────────────────────────────
    const val SELLER_HOME = "seller-home"

    const val CREDIT = "credit"

    // ── AI ──────────────────────────────────────────────────────
    const val AI_CHAT = "ai-chat"

    // ── 设置 ────────────────────────────────────────────────────
    const val SET_ACCOUNT = "set-account"
    const val SET_NOTIFY = "set-notify"
    const val SET_PRIVACY = "set-privacy"
    const val SET_LANGUAGE = "set-language"

    // ── 通用 ────────────────────────────────────────────────────
    const val ADVANCED = "advanced"
    const val USER_PROFILE = "user-profile"

    // ── 个人资料项 ──────────────────────────────────────────────
    const val MEMBERSHIP_PERKS = "membership-perks"

    // ── 订阅付款 ────────────────────────────────────────────────
    const val UPGRADE_CHECKOUT = "upgrade-checkout"

    // ── 管理台 ──────────────────────────────────────────────────
    const val ADMIN_USERS = "admin-users"
    const val ADMIN_USER = "admin-user"   // 单个用户详细管理
    /**
     * Keys here follow a plural list key, a -new key and often a singular or -edit key, for
     * example admin-schools, admin-school-new and admin-school-edit.
     */
    const val ADMIN_USER_NEW = "admin-user-new"
    const val ADMIN_ADMINS = "admin-admins"
    const val ADMIN_ADMIN_NEW = "admin-admin-new"
    const val ADMIN_SCHOOLS = "admin-schools"
    const val ADMIN_SCHOOL_NEW = "admin-school-new"
    const val ADMIN_SCHOOL_EDIT = "admin-school-edit"
    const val ADMIN_FEATURES = "admin-features"
    const val ADMIN_FEATURE = "admin-feature"
    const val ADMIN_TIER_EDIT = "admin-tier-edit"
    const val ADMIN_CONNECTORS = "admin-connectors"
    const val ADMIN_CONNECTOR_EDIT = "admin-connector-edit"
    const val ADMIN_AI_MODELS = "admin-ai-models"
    const val ADMIN_AI_MODEL = "admin-ai-model"
    const val ADMIN_NOTICE_SOURCES = "admin-notice-sources"
    const val ADMIN_NOTICE_SOURCE = "admin-notice-source"
    const val ADMIN_INTERFACES = "admin-interfaces"
    const val ADMIN_PARSING = "admin-parsing"
    const val ADMIN_PARSING_TARGET = "admin-parsing-target"
    const val ADMIN_LOGS = "admin-logs"
    /**
     * Distinct from campus-map above; only the admin- prefix separates the two.
     */
    const val ADMIN_CAMPUS_MAP = "admin-campus-map"
    const val ADMIN_MAP_POINT = "admin-map-point"
    /**
     * Sits inside the admin block but has no admin- prefix, so grouping keys by prefix places it
     * apart from its neighbours.
     */
    const val NOTICE_DETAIL = "notice-detail"

    // ── 管理台 · 服务器配置
    const val ADMIN_SERVER_CONFIG = "admin-server-config"

    // ── 管理台 · 会员策略
    const val ADMIN_MEMBERSHIP = "admin-membership"
}
