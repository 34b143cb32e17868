/**
 * Holds one payment request built by PayCodes.createPayInfo. Package-private setters fill it, and
 * public getters expose it to callers. Channel and pay code stay null unless the chosen
 * destination started with X. Price is the requested amount divided by the count.
 */
public class PayResult {
    public int getPrice() {
      return price;
    }

    public String getDestination() {
      return destination;
    }

    public String getDescription() {
      return description;
    }

    public int getCount() {
      return count;
    }

    public String getChannel() {
      return channel;
    }

    public String getPayCode() {
      return payCode;
    }

    public String getShortCode() {
      return shortCode;
    }

    void setPayCode(String aPayCode) {
      this.payCode = aPayCode;
    }
    void setChannel(String aChannel) {
      this.channel = aChannel;
    }

    void setCount(int aCount) {
      this.count = aCount;
    }
    void setDescription(String aDesc) {
      this.description = aDesc;
    }
    void setDestination(String aDest) {
      this.destination = aDest;
    }
    void setPrice(int aPrice) {
      this.price = aPrice;
    }
    void setShortCode(String aCode) {
      this.shortCode = aCode;
    }

    private int price;
    private String destination;
    private String description;
    private int count;
    private String shortCode;
    private String payCode;
    private String channel;
}
