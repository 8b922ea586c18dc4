package unnamed;

/**
 * A resource handle given to the transfer manager as the data source of a transfer
 * (PollTask2.setStream).
 */
public class Payload extends ResourceHandle
{
}
