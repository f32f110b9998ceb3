/*
 * Takes the field's u8 value, names it with configFieldName, and prefixes it with a fixed
 * read-field label.
 */
package com.jalrovik.ble.helper.util

internal object ReadDeviceConfigFieldText : (ProtocolPayloadTranslator.LvField) -> CharSequence {
    override fun invoke(it: ProtocolPayloadTranslator.LvField): CharSequence =
        "读取字段=${ProtocolPayloadTranslator.configFieldName(it.u8())}"
}
