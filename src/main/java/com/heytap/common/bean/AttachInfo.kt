package com.heytap.common.bean

/**
 * What a caller attaches to a request as its tag, read back with Request.getAttachInfo().
 */
class AttachInfo
