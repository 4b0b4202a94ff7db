/* Stand-in for the Baidu face SDK's FaceStatusEnum (not served): how a liveness check ended. */
package com.baidu.idl.face.platform;

public enum FaceStatusEnum {
    OK,
    Error_Timeout
}
