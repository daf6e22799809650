package com.fenranix.app.ui.state

import com.fenranix.app.data.local.LibraryLoanStore
import com.fenranix.app.data.model.LibraryLoan

/** 切账号时把本地缓存的借阅记录读到 UI。 */
suspend fun loadLoans(loanStore: LibraryLoanStore): List<LibraryLoan> = loanStore.loans()
