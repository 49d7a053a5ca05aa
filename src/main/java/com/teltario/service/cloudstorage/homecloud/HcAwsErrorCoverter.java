/*
 * Maps one set of integer error codes onto another through a single switch in a static method. The
 * private constructor keeps the class from being instantiated. Several inputs can share one
 * output; for example, 30 and 210 to 215 all become 6009.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcAwsErrorCoverter {
    private HcAwsErrorCoverter() {
    }

    /**
     * The parameter is reused as the result. 0 and 2 map to themselves, 1, 3, 12, 404 and 417 all
     * give 5, and any code not listed gives 999.
     */
    public static int converter(int errorCode) {
        switch (errorCode) {
        case 0:
            errorCode = 0;
            break;
        case 30:
        case 210:
        case 211:
        case 212:
        case 213:
        case 214:
        case 215:
            errorCode = 6009;
            break;
        case 200:
            errorCode = 6011;
            break;
        case 224:
        case 242:
            errorCode = 3;
            break;
        case 216:
        case 218:
            errorCode = 103;
            break;
        case 219:
            errorCode = 104;
            break;
        case 221:
            errorCode = 6013;
            break;
        case 223:
            errorCode = 103;
            break;
        case 225:
        case 227:
        case 233:
        case 234:
        case 235:
        case 236:
        case 243:
        case 249:
        case 251:
        case 252:
        case 259:
        case 260:
        case 416:
            errorCode = 6007;
            break;
        case 250:
            errorCode = 6006;
            break;
        case 403:
            errorCode = 4;
            break;
        case 404:
        case 417:
            errorCode = 5;
            break;
        case 226:
        case 245:
            errorCode = 6010;
            break;
        case 229:
            errorCode = 6012;
            break;
        case 2:
            errorCode = 2;
            break;
        case 1:
        case 3:
        case 12:
            errorCode = 5;
            break;
        case 5:
            errorCode = 209;
            break;
        default:
            errorCode = 999;
            break;
        }

        return errorCode;

    }

}
