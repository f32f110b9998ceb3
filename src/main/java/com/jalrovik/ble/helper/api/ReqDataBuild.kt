/*
 * Builder lambda that copies a ReqData's fields into an ApiBuilder: name, command, destination MAC
 * and receive id, service, write and indicate UUIDs, encryption and security flags, and the
 * payload with its frame builder.
 */
package com.jalrovik.ble.helper.api

import com.jalrovik.ble.helper.bean.ReqData

class ReqDataBuild(private val reqData: ReqData) : (ApiBuilder) -> Unit {
    override fun invoke(builder: ApiBuilder) {
        builder.apply {
            name(reqData.name)
            cmd(reqData.cmd)
            desMac(reqData.desMac.mac)
            receiveId(reqData.desMac.receiveId)
            uuidService(reqData.uuidData.uuidService)
            uuidWrite(reqData.uuidData.uuidWrite)
            uuidIndicate(reqData.uuidData.uuidIndicate)
            needEncrypt(reqData.needEncrypt)
            isSecurityCmd(reqData.isSecurityCmd)
            data(reqData.data, reqData.onBuildFrames)
        }
    }
}
