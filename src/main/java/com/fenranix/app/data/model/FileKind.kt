package com.fenranix.app.data.model

/** 云盘条目的种类；服务器与本地缓存里记作 "folder" / "pdf" / "image" / "doc"。 */
enum class FileKind { FOLDER, PDF, IMAGE, DOC }
