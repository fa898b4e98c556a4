/*
 * Mutable holder for one report row: ten string fields set all at once through the constructor or
 * one by one through setters, with no checks, so any field may be null.
 */
package prime.gorder;

public class ReportItem {

    /**
     * Row text that ReportListView displays.
     */
    private String item1;
    /**
     * ReportListView stores it as the tag of the row's text view.
     */
    private String billno;
    private String billdate;
    private String par_name;
    private String prd_code;
    private String prd_name;
    /**
     * image_name and ftp_folder together are passed to ImageLoader.displayImage to show the row's
     * picture.
     */
    private String image_name;
    private String ftp_folder;
    /**
     * Quantity and rate are kept as text, not numbers.
     */
    private String quantity;
    private String rate;

    /**
     * Leaves every field null until the setters are called.
     */
    public ReportItem() {
    }

    /**
     * Arguments follow the field order; values are stored as given, without trimming or
     * validation.
     */
    public ReportItem(String item1, String billno, String billdate, String par_name, String prd_code, String prd_name, String image_name, String ftp_folder,String quantity,String rate) {
        super();
        this.item1 = item1;
        this.billno = billno;
        this.billdate=billdate;
        this.par_name=par_name;
        this.prd_code=prd_code;
        this.prd_name=prd_name;
        this.image_name = image_name;
        this.ftp_folder = ftp_folder;
        this.quantity = quantity;
        this.rate=rate;
    }

    public String getItem1() {
        return item1;
    }

    public String getBillno() {
        return billno;
    }

    public String getBilldate() {
        return billdate;
    }

    public String getPar_name() {
        return par_name;
    }

    public String getPrd_code() {
        return prd_code;
    }

    public String getPrd_name() {
        return prd_name;
    }

    public String getImage_name() {
        return image_name;
    }

    public String getFtp_folder() {
        return ftp_folder;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getRate() {
        return rate;
    }

    public void setItem1(String item1) {
        this.item1=item1;
    }

    public void setBillno(String billno) {
        this.billno=billno;
    }

    public void setBilldate(String billdate) {
        this.billdate=billdate;
    }

    public void setPar_name(String par_name) {
        this.par_name=par_name;
    }

    public void setPrd_code(String prd_code) {
        this.prd_code=prd_code;
    }

    public void setPrd_name(String prd_name) {
        this.prd_name=prd_name;
    }

    public void setImage_name(String image_name) {
        this.image_name=image_name;
    }

    public void setFtp_folder(String ftp_folder) {
        this.ftp_folder=ftp_folder;
    }

    public void setQuantity(String quantity) {
        this.quantity=quantity;
    }

    public void setRate(String rate) {
        this.rate=rate;
    }
}
