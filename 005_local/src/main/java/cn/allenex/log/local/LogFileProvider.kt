/*
 * Subclasses FileProvider without changes, giving the log files a provider class of their own.
 */
package cn.allenex.log.local

import androidx.core.content.FileProvider

class LogFileProvider : FileProvider()
