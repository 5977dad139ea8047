// Stand-in for the product's native positioning engine (es.zaltaren.sdk.v1), which can't be had:
// the kinds of failure of its model retrieval, told as the message of the error it reports.
package es.zaltaren.sdk.v1;

public class ZaltarenModelTask {

    public interface ModelOfBuildingTaskCallback {

        enum ErrorType {NOT_CALIBRATED, DOWNLOADING}
    }
}
