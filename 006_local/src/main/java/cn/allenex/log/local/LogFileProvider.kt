/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package cn.allenex.log.local

import androidx.core.content.FileProvider

class LogFileProvider : FileProvider()
