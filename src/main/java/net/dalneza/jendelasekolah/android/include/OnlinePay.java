/*
 * Holds a payment summary and fills it from a JSON matrix of six rows, each a pair: service flag
 * and description, invoice count and sum, confirmation count and sum, verification and warning
 * counts, history count and last entry, cart count and sum.
 */
package net.dalneza.jendelasekolah.android.include;

import java.util.List;

import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class OnlinePay {
    public boolean ServiceEnable = false;
    public String ServiceDesc = "";
    public String InvoiceCount = "";
    public String InvoiceSum = "";
    public String ConfirmCount = "";
    public String ConfirmSum = "";
    public String VeriCount = "0";
    public String VeriWarnCount = "0";
    public String RiwayatCount = "0";
    public String RiwayatLast = "";
    public String CartCount = "";
    public String CartSum = "";

    public void parseInfoQuickPayment(String qsJSon) {
        try {
            List<List<String>> listOfList = JsonUtil.parseToStringMatrix(qsJSon);
            if (listOfList == null) {
                return;
            }

            // True only when row 0 item 0 converts to 1; -1 is the fallback, so text that does not
            // convert leaves the service disabled.
            ServiceEnable = (TryConvert.toInt(listOfList.get(0).get(0), -1) == 1);
            ServiceDesc = listOfList.get(0).get(1);
            InvoiceCount = listOfList.get(1).get(0);
            InvoiceSum = listOfList.get(1).get(1);
            ConfirmCount = listOfList.get(2).get(0);
            ConfirmSum = listOfList.get(2).get(1);
            VeriCount = listOfList.get(3).get(0);
            VeriWarnCount = listOfList.get(3).get(1);
            RiwayatCount = listOfList.get(4).get(0);
            RiwayatLast = listOfList.get(4).get(1);
            CartCount = listOfList.get(5).get(0);
            CartSum = listOfList.get(5).get(1);
        } catch (Exception ex) {
            ErrorHandler.Log("CurrentRight.parseTagihanInfo", ex.getMessage(), ex);
        }
    }
}
