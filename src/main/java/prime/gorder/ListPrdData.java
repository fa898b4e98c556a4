package prime.gorder;

/**
 * One product row of prdlist and PrdGrid: the two shown lines, the product code, "1" when the
 * product has a picture, the thumbnail name, then data1 to data5 (code, name, description, rate,
 * weight).
 */
public class ListPrdData {

    private String item1;
    private String item2;
    private String tag;
    /**
     * Only "1" makes ImageLoader fetch a picture; any other value, null included, shows noimg.
     */
    private String imgyesno;
    /**
     * The picture's file name without ".png".
     */
    private String image;
    private String data1;
    /**
     * data2 is what the filter of ListViewAdapter searches, so it must not be null once a filter
     * runs.
     */
    private String data2;
    private String data3;
    private String data4;
    private String data5;

    /**
     * Arguments follow the field order; no value is checked or changed here.
     */
    public ListPrdData(String item1, String item2, String tag, String imgyesno, String image, String data1, String data2, String data3, String data4, String data5) {
        this.item1 = item1;
        this.item2 = item2;
        this.tag = tag;
        this.imgyesno = imgyesno;
        this.image = image;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.data4 = data4;
        this.data5 = data5;
    }

    public String getItem1() {
        return item1;
    }

    public String getItem2() {
        return item2;
    }

    public String getTag() {
        return tag;
    }

    public String getImgyesno() {
        return imgyesno;
    }

    public String getImage() {
        return image;
    }

    public String getData1() {
        return data1;
    }

    public String getData2() {
        return data2;
    }

    public String getData3() {
        return data3;
    }

    public String getData4() {
        return data4;
    }

    public String getData5() {
        return data5;
    }
}
