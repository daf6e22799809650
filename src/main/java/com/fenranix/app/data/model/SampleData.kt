/*
 * Provides fixed in-memory sample data for the app: schools with their feature switches, a catalog
 * of course platforms, campus tiles, campus service entries and suggested AI prompts. The feature
 * keys "card", "meal", "lib", "map", "net", "class", "score" and "print" link FEATURE_LABELS,
 * FEATURE_ICONS and campusTiles, so a key that is added or renamed in one place must change in all
 * three. Every value is built when the object is first accessed and stays fixed after that.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

/**
 * 示例数据（学校、课程平台目录、校园应用入口、校园服务、AI 建议）。
 */
object SampleData {

    /**
     * Maps each feature key to its Chinese display label. Each label matches the title that
     * campusTiles gives the same key.
     */
    val FEATURE_LABELS = mapOf(
        "card" to "校园卡",
        "meal" to "食堂排队",
        "lib" to "图书馆",
        "map" to "校园导航",
        "net" to "校园网",
        "class" to "课表",
        "score" to "成绩查询",
        "print" to "云打印",
    )

    /**
     * Maps each feature key to an icon name. Each name matches the icon that campusTiles gives the
     * same key, for example "net" uses "wifi".
     */
    val FEATURE_ICONS = mapOf(
        "card" to "wallet",
        "meal" to "utensils",
        "lib" to "book",
        "map" to "map",
        "net" to "wifi",
        "class" to "calendar",
        "score" to "star",
        "print" to "file",
    )

    /**
     * Only the first school fills colleges, majors, campuses and emailDomains, so the other
     * schools get the empty-list defaults from School. The SchoolFeatures flag for the "class" key
     * is named klass because class is a Kotlin keyword.
     */
    val schools = listOf(
        School(
            id = "yunlu",
            name = "西安交通大学", short = "西交", color = Color(0xFF3B6FE0),
            features = SchoolFeatures(card = true, meal = true, lib = true, map = true, net = true, klass = true, score = true, print = true),
            colleges = listOf("电子与信息学部", "机械工程学院", "电气工程学院", "管理学院", "人文社会科学学院", "数学与统计学院"),
            majors = listOf("计算机科学与技术", "软件工程", "人工智能", "电气工程及其自动化", "机械工程", "工商管理"),
            campuses = listOf("兴庆校区", "雁塔校区", "曲江校区", "创新港校区"),
            emailDomains = listOf("stu.xjtu.edu.cn", "xjtu.edu.cn"),
        ),
        School(id = "jiang", name = "江城理工大学", short = "江理", color = Color(0xFF16A085),
            features = SchoolFeatures(card = true, meal = true, lib = true, map = false, net = true, klass = true, score = true, print = false)),
        School(id = "haiwan", name = "海湾大学", short = "海湾", color = Color(0xFFE0683B),
            features = SchoolFeatures(card = true, meal = false, lib = true, map = true, net = false, klass = true, score = false, print = true)),
        School(id = "beiling", name = "北岭师范大学", short = "北岭", color = Color(0xFF8E5CE0),
            features = SchoolFeatures(card = true, meal = true, lib = true, map = false, net = true, klass = true, score = true, print = false)),
    )

    /**
     * Holds five platforms, each with an id, a name, a connection description, a color and an icon
     * name. The arguments are positional, so their order must match the CoursePlatform
     * constructor.
     */
    val coursePlatforms = listOf(
        CoursePlatform("changke", "畅课", "畅课 ChangKe · OAuth 连接", Color(0xFF5B5BF0), "play"),
        CoursePlatform("mooc", "中国大学 MOOC", "icourse163 · 账号授权", Color(0xFF10C08A), "globe"),
        CoursePlatform("yuketang", "雨课堂", "雨课堂 · 微信/手机号", Color(0xFFF0922E), "book"),
        CoursePlatform("xuexitong", "学习通", "超星学习通 · 学号绑定", Color(0xFF2BA6E0), "graduation"),
        CoursePlatform("zhihuishu", "智慧树", "zhihuishu · 账号授权", Color(0xFFB257F0), "star"),
    )

    /**
     * Holds one tile for each feature key, in the same order as the maps above. Each color is a
     * 0xAARRGGBB literal with full alpha.
     */
    val campusTiles = listOf(
        CampusTile("card", "wallet", "校园卡", Color(0xFF5B5BF0)),
        CampusTile("meal", "utensils", "食堂排队", Color(0xFFF0922E)),
        CampusTile("lib", "book", "图书馆", Color(0xFF10C08A)),
        CampusTile("map", "map", "校园导航", Color(0xFF2BA6E0)),
        CampusTile("net", "wifi", "校园网", Color(0xFFB257F0)),
        CampusTile("class", "calendar", "课表", Color(0xFFFF6A5C)),
        CampusTile("score", "star", "成绩查询", Color(0xFFE0A93B)),
        CampusTile("print", "file", "云打印", Color(0xFF3B6FE0)),
    )

    /**
     * The final argument is an empty string in all three entries.
     */
    val campusServices = listOf(
        CampusService("s1", "utensils", "食堂", "各窗口排队情况", ""),
        CampusService("s2", "book", "图书馆", "查看空余座位", ""),
        CampusService("s3", "wallet", "校园卡", "充值 / 账单", ""),
    )

    /**
     * Holds prompts about today's schedule, to-dos and deadlines, the next exam, and planning
     * tonight's review.
     */
    val aiSuggest = listOf(
        "我今天有什么安排？",
        "最近有哪些待办和 DDL？",
        "下一场考试在什么时候、在哪？",
        "帮我安排今晚的复习",
    )
}
