/*
 * Wraps the androidx BiometricPrompt for one activity. The prompt and its fixed PromptInfo are
 * built once in init. authenticate stores the callback, checks availability and then shows the
 * prompt. The callback gets true only on success, and false on any error, when biometrics are not
 * available, or when showing the prompt throws. A single unrecognised attempt produces no
 * callback.
 */
package com.jalrovik.common.bio

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * @Title: 生物识别
 */
class SimpleBiometricAuthManager(
    private val context: Context,
    title: String = "快捷登录",
    subTitle: String = "验证身份快速登录",
    cancel: String = "取消"
) {
    // 生物识别提示
    private val biometricPrompt: BiometricPrompt

    // 提示信息构建
    private val promptInfo: BiometricPrompt.PromptInfo

    // 认证结果回调
    private var authCallback: ((success: Boolean) -> Unit)? = null
    /**
     * This starts as strong biometrics only, and init may widen it. It must be final before
     * promptInfo is built and before availability is checked, because both read it.
     */
    private var allow = BiometricManager.Authenticators.BIOMETRIC_STRONG


    /**
     * The context must be a FragmentActivity, or the cast throws here. The callbacks run on the
     * main executor.
     */
    init {
        // 初始化生物识别提示
        biometricPrompt = BiometricPrompt(
            context as FragmentActivity,
            ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    Log.e("hpo", "errCode = $errorCode, errString = $errString")
                    // Every error code reports false; the code itself only goes to the log.
                    when (errorCode) {
                        BiometricPrompt.ERROR_USER_CANCELED -> {  //用户取消
                            authCallback?.invoke(false)
                        }

                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {  //点击取消按钮
                            authCallback?.invoke(false)
                        }

                        else -> {
                            authCallback?.invoke(false)
                        }
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    authCallback?.invoke(true)
                }

                override fun onAuthenticationFailed() {
                    // 单次未识别：提示框仍在，结果由之后的成功或错误回调给出
                }
            })

        // 无取消按钮文字时允许使用设备凭据（锁屏密码）
        if(TextUtils.isEmpty(cancel)){
            // An empty cancel text adds the device lock-screen credential as an allowed way to
            // authenticate.
            allow = BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subTitle)
            .setNegativeButtonText(cancel)
            .setConfirmationRequired(false)
            .setAllowedAuthenticators(allow)
            .build()
        isBiometricAvailable()
    }

    /**
     * 检查设备是否支持生物识别
     */
    fun isBiometricAvailable(): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Any result other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, gives
        // false.
        return when (biometricManager.canAuthenticate(allow)) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            else -> {
                false
            }
        }
    }

    /**
     * 发起生物识别认证
     * @param callback 认证结果回调
     */
    fun authenticate(callback: (success: Boolean) -> Unit) {
        // The callback is stored before the checks so that the prompt's results reach it. A later
        // call replaces it.
        authCallback = callback

        if (!isBiometricAvailable()) {
            // 设备不支持生物识别，直接返回失败
            callback.invoke(false)
            return
        }

        try {
            biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.invoke(false)
        }
    }


}
