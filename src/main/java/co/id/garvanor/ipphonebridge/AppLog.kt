/*
 * Returns a Log4j logger named after the class passed in.
 */
package co.id.garvanor.ipphonebridge

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object AppLog {
    fun write(cls: Class<*>): Logger{
       return LogManager.getLogger(cls)
    }
}
