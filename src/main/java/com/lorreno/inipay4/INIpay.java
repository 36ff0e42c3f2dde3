/*
 * Runs one payment gateway request per call: it picks an action factory from the request's "type"
 * value, then has that factory build, send and parse the gateway message, and it merges the parsed
 * reply into the caller's INIdata. Every failure path sets ResultCode "01" and a bracketed
 * ResultMsg, and reports through ErrorUtil.sendGTHR. A failure of that report is only logged. The
 * fields datas, ini, log and pid carry state from payRequest into payAck and netCancel, so payAck
 * only works after payRequest on the same instance. Gateway errors 9121 and 9119, and a failed
 * ack, trigger a network cancel of the transaction.
 */
package com.lorreno.inipay4;

import com.lorreno.inipay4.factory.INIActionFactory;
import com.lorreno.inipay4.factory.INIFormpayHppActionFactory;
import com.lorreno.inipay4.factory.INIISafeKeyINActionFactory;
import com.lorreno.inipay4.factory.INISafeKeyINActionFactory;
import com.lorreno.inipay4.factory.INIauthActionFactory;
import com.lorreno.inipay4.factory.INIauthbillActionFactory;
import com.lorreno.inipay4.factory.INIcancelActionFactory;
import com.lorreno.inipay4.factory.INIcaptureActionFactory;
import com.lorreno.inipay4.factory.INIformauthActionFactory;
import com.lorreno.inipay4.factory.INIformauthbillActionFactory;
import com.lorreno.inipay4.factory.INIformauthbillhppActionFactory;
import com.lorreno.inipay4.factory.INIformauthhppActionFactory;
import com.lorreno.inipay4.factory.INIformpayActionFactory;
import com.lorreno.inipay4.factory.INIformreqrealbillActionFactory;
import com.lorreno.inipay4.factory.INIinquiryActionFactory;
import com.lorreno.inipay4.factory.INInetcancelActionFactory;
import com.lorreno.inipay4.factory.INIrefundvacctActionFactory;
import com.lorreno.inipay4.factory.INIrepayActionFactory;
import com.lorreno.inipay4.factory.INIsecurepayActionFactory;
import com.lorreno.inipay4.factory.INIteenActionFactory;
import com.lorreno.inipay4.factory.INIvbankActionFactory;
import com.lorreno.inipay4.util.ErrorUtil;
import com.lorreno.inipay4.util.INITXDefine;
import com.lorreno.inipay4.util.INIdata;
import com.lorreno.inipay4.util.INIpayException;
import com.lorreno.inipay4.util.LogUtil;
import com.lorreno.inipay4.util.Tool;

import org.apache.log4j.Logger;

/**
 * INIpay Pure Java WebFace Class
 */

public class INIpay
{

    /**
     * The caller's map itself, not a copy, so results are written into the object the caller
     * passed and later read back by payAck and netCancel.
     */
    private INIdata datas = null;

    /**
     * Holds the last outgoing gateway message; each step overwrites it, netCancel included.
     */
    private String MsgToPG = null;
    /**
     * Holds the last reply from the gateway; payAck compares it with MsgToPG.
     */
    private String MsgFromPG = null;

    /**
     * Set by payRequest and reused by payAck for the ack. netCancel reads its isNetcancel flag and
     * then replaces it with the net-cancel factory.
     */
    private INIActionFactory ini = null;
    private Logger log = null;

    /**
     * Fetched per request and used as the prefix of every log line.
     */
    private String pid = null;

    /**
     * Each request passes the current value through Tool.makeVersion and stores the result back
     * here, so a second call on the same instance starts from the first call's result.
     */
    private String initVersion = INITXDefine.TXVERSION;

    public INIpay()
    {
        datas = new INIdata();
    }

    /**
     * @param auth_Data
     * @return auth result data
     */
    public INIdata authRequest(INIdata auth_Data)
    {
        // Plain reference assignment, so every later setData or addData changes the caller's
        // object.
        datas = auth_Data;

        // Set InitVersion
        initVersion = Tool.makeVersion(initVersion, "INIpay", "pureJAVA");
        datas.put("initVersion", initVersion);

        // SYSLOGMODE is a static field, so this setting affects every INIpay in the JVM. If the
        // key is absent, the previous value is kept.
        if(datas.get("syslogmode")!=null) {
            INITXDefine.SYSLOGMODE = Boolean.parseBoolean(datas.getData("syslogmode"));
        }

        INIformauthhppActionFactory iniauth; // Factory

        try {
            // Kept inside the try so that a failure getting the pid or the logger takes the 9406
            // path below.
            pid = Tool.getPID();

            // Get Logger Object
            log = LogUtil.getLogger(datas);

            // Set Action-Class
            if("formauthhpp".equals(datas.getData("type"))) {
                // "formauthhpp" is the only type this method accepts. Any other value, or a
                // missing type, gets the 9999 result and returns without contacting the gateway.
                iniauth = new INIformauthhppActionFactory(log, pid);
            } else {

                datas.setData("ResultCode", "01");
                datas.setData("ResultMsg", "[9999]" +
                        "[인증실패|" +
                        "기본정보 설정 오류 (type,mid,logMode,inipayHome)" +
                        "]"); // 결과메세지
                try {
                    ErrorUtil.sendGTHR(datas,"9999","[인증실패|" +
                            "기본정보 설정 오류 (type,mid,logMode,inipayHome)]");
                } catch (Exception e) {
                    log.warn(pid + "FAIL sendGTHR", e);
                }

                return datas;
            }

        } catch (Exception e) {
            e.printStackTrace();

            datas.setData("ResultCode", "01"); // 결과코드
            datas.setData("ResultMsg", "[9406]" +
                    "[결제실패|로그파일 생성오류]"); // 결과메세지

            try {
                ErrorUtil.sendGTHR(datas,"9406", "[결제실패|로그파일 생성오류]");
            } catch (Exception ee) {
                log.warn(pid + "FAIL sendGTHR", ee);
            }

            return datas;
        }

        // Order matters: the parameters must be set before getBasisInfo and makeMessage run. The
        // reply is parsed and merged into datas with addData, so response keys sit alongside the
        // request keys.
        try {
            // set Parameter
            iniauth.setParameter(datas);

            // getBasisInfo
            iniauth.getBasisInfo();

            // 인증요청 전문 만들기
            MsgToPG = iniauth.makeMessage();

            // 인증요청 송신
            MsgFromPG = iniauth.authConnection(MsgToPG);

            // 인증결과 확인
            datas.addData(iniauth.parseMessage(MsgFromPG));

            // 인증결과 debug
            log.debug(datas.toString());

        } catch (INIpayException e) { // INIpay 관련 모듈 exception
            e.printStackTrace();

            datas.setData("ResultCode", "01"); // 결과코드
            datas.setData("ResultMsg", "[" + e.getMessage() + "]" +
                    "[결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]"); // 결과메세지
            try {
                ErrorUtil.sendGTHR(datas,e.getMessage(), "[결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]"); // 결과메세지
            } catch (Exception e1) {
                log.warn(pid + "FAIL sendGTHR", e1);
            }

            // Only these two codes start a network cancel; other INIpayException codes leave just
            // the failure result. Because authRequest never sets ini, netCancel here uses whatever
            // factory an earlier payRequest left.
            if("9121".equals(e.getMessage()) || "9119".equals(e.getMessage())) {
                netCancel();
            }
        } catch (Exception e) {
            // Non-gateway exceptions are always reported as 9999, and no cancel is attempted.
            e.printStackTrace();

            datas.setData("ResultCode", "01"); // 결과코드
            datas.setData("ResultMsg", "[9999][결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]"); // 결과메세지

            try {
                ErrorUtil.sendGTHR(datas,"9999", "[결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]"); // 결과메세지
            } catch (Exception e1) {
                log.warn(pid + "FAIL sendGTHR", e1);
            }
        }

        // Logged after success and after a handled failure alike; the caller must check
        // ResultCode.
        log.info(pid + "TRANSACTION COMPLETE");

        return datas;
    }

    /**
     * @param pay_Data
     * @return pay result data
     */
    public INIdata payRequest(INIdata pay_Data)
    {
        datas = pay_Data;

        // Set InitVersion
        initVersion = Tool.makeVersion(initVersion, "INIpay", "pureJAVA");
        datas.put("initVersion", initVersion);

        if(datas.get("syslogmode")!=null) {
            INITXDefine.SYSLOGMODE = Boolean.parseBoolean(datas.getData("syslogmode"));
        }

        try {
            pid = Tool.getPID();

            // Get Logger Object
            log = LogUtil.getLogger(datas);

            // Set Action-Class
            if("securepay".equals(datas.getData("type"))) {
                // Types are compared case-sensitively with the literal first, so a null type skips
                // every branch and reaches the 9999 result.
                ini = new INIsecurepayActionFactory(log, pid);
            } else if("cancel".equals(datas.getData("type"))) {
                ini = new INIcancelActionFactory(log, pid);
            } else if("formpay".equals(datas.getData("type"))) {
                ini = new INIformpayActionFactory(log, pid);
            } else if("capture".equals(datas.getData("type"))) {
                ini = new INIcaptureActionFactory(log, pid);
            } else if("vbank".equals(datas.getData("type"))) {
                ini = new INIvbankActionFactory(log, pid);
            } else if("formpay_hpp".equals(datas.getData("type"))) {
                ini = new INIFormpayHppActionFactory(log, pid);
            } else if("formauth".equals(datas.getData("type"))) {
                ini = new INIformauthActionFactory(log, pid);
            } else if("KVPSafeKeyIN".equals(datas.getData("type"))) {
                ini = new INIISafeKeyINActionFactory( log, pid );
            } else if("INISafeKeyIN".equals(datas.getData("type"))) {
                ini = new INISafeKeyINActionFactory( log, pid );
            } else if("formauthbill".equals(datas.getData("type"))) {
                ini = new INIformauthbillActionFactory( log, pid );
            } else if("formauthbill_hpp".equals(datas.getData("type"))) {
                ini = new INIformauthbillhppActionFactory( log, pid );
            }  else if("reqrealbill".equals(datas.getData("type"))) {
                ini = new INIformreqrealbillActionFactory( log, pid );
            } else if("refundvacct".equals(datas.getData("type"))) {
                ini = new INIrefundvacctActionFactory( log, pid );
            } else if("authbill".equals(datas.getData("type"))) {
                ini = new INIauthbillActionFactory( log, pid );
            } else if("auth".equals(datas.getData("type"))) {
                ini = new INIauthActionFactory(log, pid);
            } else if("repay".equals(datas.getData("type"))) {
                ini = new INIrepayActionFactory(log, pid);
            }
            else if("teen".equals(datas.getData("type"))) {
                ini = new INIteenActionFactory(log, pid);
            }
            else if("inquiry".equals(datas.getData("type"))) {
                ini = new INIinquiryActionFactory(log, pid);
            }
            else {
                datas.setData("ResultCode", "01");
                datas.setData("ResultMsg", "[9999]" +
                        "[결제실패|" +
                        "기본정보 설정 오류 (type,mid,logMode,iniapyHome)" +
                        "]"); // 결과메세지
                try {
                    ErrorUtil.sendGTHR(datas,"9999","[결제실패|" +
                            "기본정보 설정 오류 (type,mid,logMode,iniapyHome)]");
                } catch (Exception e) {
                    log.warn(pid + "FAIL sendGTHR", e);
                }

                return datas;
            }

        } catch (Exception e) {
            e.printStackTrace();

            datas.setData("ResultCode", "01"); // 결과코드
            datas.setData("ResultMsg", "[9406]" +
                    "[결제실패|로그파일 생성오류]"); // 결과메세지

            try {
                ErrorUtil.sendGTHR(datas,"9406", "[결제실패|로그파일 생성오류]");
            } catch (Exception ee) {
                log.warn(pid + "FAIL sendGTHR", ee);
            }

            return datas;
        }

        // Unlike authRequest, there is no getBasisInfo step here. The message is signed after it
        // is built and before payConnection sends it, and the signed text replaces MsgToPG.
        try {
            // Set Parameter
            ini.setParameter(datas);

            //전문생성
            MsgToPG = ini.makeMessage();

            // 전문 유효성,보안성 검증
            MsgToPG = ini.signingMessage(MsgToPG);

            // 결제요청
            MsgFromPG = ini.payConnection(MsgToPG);

            // 응답전문 parse
            datas.addData(ini.parseMessage(MsgFromPG));

        } catch (INIpayException e) { // INIpay 관련 모듈 exception
            e.printStackTrace();
            log.warn(pid + "TX FAIL. ", e);

            datas.setData("ResultCode", "01"); // 결과코드
            datas.setData("ResultMsg", "[" + e.getMessage() + "]" +
                    "[결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]"); // 결과메세지

            try {
                ErrorUtil.sendGTHR(datas,e.getMessage(),"[결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]");
            } catch (Exception e1) {
                log.warn(pid + "FAIL sendGTHR", e1);
            }

            // Same rule as authRequest: only codes 9121 and 9119 cancel the transaction on the
            // gateway side.
            if("9121".equals(e.getMessage()) || "9119".equals(e.getMessage())) {
                netCancel();
            }
        } catch (Exception e) {
            e.printStackTrace();

            datas.setData("ResultCode", "01"); // 결과코드
            datas.setData("ResultMsg", "[9999][결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]"); // 결과메세지

            // Gets an extra error log line only; the caller still sees the generic 9999 result.
            if("MAKE_TID_FAIL".equals(e.getMessage())) {
                log.error(pid + "Making TID fail.... TID length is not 40", e);
            }

            try {
                ErrorUtil.sendGTHR(datas,"9999", "[결제실패|" + ErrorUtil.getErrorMessage(e.getMessage()) + "]");
            } catch (Exception e1) {
                log.warn(pid + "FAIL sendGTHR", e1);
            }
        }

        log.info(pid + "TRANSACTION COMPLETE");

        return datas;
    }

    /**
     * @return ack success or failure
     */
    public boolean payAck()
    {
        // Needs the tid that payRequest merged into datas, plus the ini and log it set; for tid
        // "T1" the message is "Ack:T1".
        MsgToPG = "Ack:" + datas.getData("tid");

        log.info(pid + "ACK INVOKE");

        try {
            MsgFromPG = ini.ackConnection(MsgToPG);
            // The gateway must echo the exact string sent. Any other reply, or an exception,
            // cancels the transaction and returns false, so true means the echo matched.
            if(!MsgToPG.equals(MsgFromPG)) {
                netCancel();//-->네트워크 취소 진행
                return false;
            }
        } catch (Exception e) {
            log.info(pid + "ACK FAIL");
            netCancel();//-->네트워크 취소 진행
            return false;
        }
        log.info(pid + "ACK SUCCESS");

        log.info(pid + "TRANSACTION END");
        return true;

    }

    /**
     * Sends a cancel for the current tid only when the active factory's isNetcancel is set, using
     * the same make, sign, send and parse sequence as payRequest. Its result stays in
     * netCanceldata and is only logged; datas and the caller's result are not changed. Any
     * exception is caught here, so callers never see a cancel failure.
     */
    private void netCancel()
    {
        // A fresh map, so no payment fields other than those copied below reach the cancel
        // request.
        INIdata netCanceldata = new INIdata();

        try {

            if(ini.isNetcancel) {
                netCanceldata.setData("type","cancel");
                // Only the keys needed to identify the transaction, to sign and log the cancel
                // and to reach the server that the payment went to are copied.
                netCanceldata.setData("mid",datas.getData("mid"));
                netCanceldata.setData("tid",datas.getData("tid"));
                netCanceldata.setData("inipayHome",datas.getData("inipayHome"));
                netCanceldata.setData("logMode",datas.getData("logMode"));
                netCanceldata.setData("keyPW",datas.getData("keyPW"));
                netCanceldata.setData("mergelog",datas.getData("mergelog"));
                netCanceldata.setData("mkey",datas.getData("mkey"));
                netCanceldata.setData("crypto",datas.getData("crypto"));
                netCanceldata.setData("test",datas.getData("test"));
                netCanceldata.setData("testip",datas.getData("testip"));
                netCanceldata.setData("testport",datas.getData("testport"));

                // The logger is built from the copied map rather than from datas. Replacing ini
                // means a later payAck on this instance would use the net-cancel factory.
                ini = new INInetcancelActionFactory(LogUtil.getLogger(netCanceldata),pid);

                ini.setParameter(netCanceldata);

                MsgToPG = ini.makeMessage();
                MsgToPG = ini.signingMessage(MsgToPG);

                MsgFromPG = ini.payConnection(MsgToPG);
                netCanceldata.addData(ini.parseMessage(MsgFromPG));

                log.info(pid + "NET CANCEL(" + netCanceldata.getData("ResultMsg") + ")");

            } else {
                log.info(pid + "isNETCANCEL : " + ini.isNetcancel);
            }
        } catch (Exception e) { // 오류발생시 로그 남기고 잡자...

            e.printStackTrace();
            // Only logged: netCancel does not propagate errors, so the caller's result keeps the
            // original failure code.
            log.info(pid + "NET CANCEL FAIL(" + netCanceldata.getData("ResultMsg") + ")");

        }

    }
}
