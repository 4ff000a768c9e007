// Stand-in for the sports feed's client message formatting (its real logic is not part of this
// project).
package almerix.lib.sports.dispatch.network;

import almerix.service.delivery.IOutProcessor;

public class ClientMsgHandler implements IOutProcessor {
}
