package com.fenranix.app.data.model

/** 一门课的成绩。numeric 为 false 时 score 是等级制（如“优秀”），不参与按分数的计算。 */
data class Grade(
    val term: String,
    val termCode: String = "",
    val course: String,
    val code: String = "",
    val score: String = "",
    val credits: Double = 0.0,
    val gpa: Double = 0.0,
    val creditGpa: Double = 0.0,
    val numeric: Boolean = true,
)
