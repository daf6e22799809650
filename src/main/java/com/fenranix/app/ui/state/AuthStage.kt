package com.fenranix.app.ui.state

/** 登录流程所处阶段。 */
enum class AuthStage { LOGIN, REGISTER, ONBOARDING, APP }
