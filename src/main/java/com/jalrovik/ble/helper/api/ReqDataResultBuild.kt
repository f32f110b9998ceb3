/*
 * Fills an ApiBuilder from a ReqData by calling each setter once, flattening the nested desMac and
 * uuidData groups; the data call passes the payload together with onBuildFrames.
 */
package com.jalrovik.ble.helper.api

import com.jalrovik.ble.helper.bean.ReqData

class ReqDataResultBuild(private val reqData: ReqData) : (ApiBuilder) -> Unit {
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
