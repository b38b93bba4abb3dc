/*
 * Builds a routing rule from a stored RoutingRule record: its content conditions, optional reader
 * and selector location conditions, and its addresses sorted by chain link number with one main
 * address per group. The constructor checks the addresses, then registers every condition with the
 * Router. A rule with no location condition and only NOT EXISTS content conditions is also
 * registered as a not-exists-only rule. Address turns each stored address into an AddressLabel,
 * and disableRule switches a rule off in storage by name after an error.
 */
package ifs.fnd.connect.routing;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.routing.RoutingAddress;
import ifs.application.routing.RoutingHandler;
import ifs.application.routing.RoutingHandlerFactory;
import ifs.application.routing.RoutingRule;
import ifs.application.routing.RoutingRuleAddress;
import ifs.application.routing.RoutingRuleCondition;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndText;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class for routing rule handling
 */
final public class Rule implements Comparable {

    final String name;
    final boolean enabled;
    final String routeType;
    final String queue;
    /**
     * Counts only the rule's own conditions, while locationCnt counts reader and selector
     * conditions (0 to 2), though both kinds are kept in conditions.
     */
    final int contentCnt;
    final int locationCnt;
    final List<Condition> conditions = new ArrayList<>();
    /**
     * Ordered by Address.compareTo, so each chain link group sits together with its main address
     * last.
     */
    final SortedSet<Address> addresses = new TreeSet<>();

    public static class Address implements Comparable {

        /**
         * Thrown for BizAPI transport addresses; disableRule checks for this type to add a reason
         * to its log message.
         */
        class BizapiAddressException extends SystemException {
            private BizapiAddressException(String message) {
                super(message, new String[0]);
            }
        }

        /**
         * A null value in the stored record becomes 1.
         */
        private final long chainLinkNo;

        private boolean mainAddress;

        private final RoutingRuleAddress addrRef;

        /**
         * Rejects a BizAPI transport connector in any letter case before any field is set, which
         * makes the whole Rule constructor fail.
         */
        private Address(RoutingRuleAddress addrRef) throws BizapiAddressException {
            if ("BizAPI".equalsIgnoreCase(addrRef.address().transportConnector.getTrimmedValue())) {
                throw new BizapiAddressException(addrRef.addressName.getTrimmedValue());
            }
            this.addrRef = addrRef;
            this.chainLinkNo = addrRef.chainLinkNo.longValue(1);
            this.mainAddress = addrRef.mainAddress.booleanValue(false);
        }

        /**
         * Builds a new released label on each call, with its error text cleared; response is set
         * only past the first chain link, so chainLinkNo 2 gives true and 1 gives false.
         */
        public AddressLabel getAddressLabel() throws IfsException {
            AddressLabel addr = new AddressLabel();
            RoutingAddress routeAddress = addrRef.address();
            addr.addressData.setValue(routeAddress.addressData);
            addr.addressData2.setValue(routeAddress.addressData2);
            addr.encoding.setValue(routeAddress.encoding);
            addr.envelope.setValue(routeAddress.envelope);
            addr.receiver.setValue(routeAddress.receiver);
            addr.receiverOrganization.setValue(routeAddress.receiverOrganization);
            addr.responseTransformer.setValue(routeAddress.responseTransformer);
            addr.sender.setValue(routeAddress.sender);
            addr.senderOrganization.setValue(routeAddress.senderOrganization);
            addr.transformer.setValue(routeAddress.transformer);
            addr.transportConnector.setValue(routeAddress.transportConnector);
            addr.options.setValue(routeAddress.options);
            addr.senderInstance.setValue(routeAddress.senderInstance);
            addr.zip.setValue(routeAddress.zip);
            addr.envelopeResponse.setValue(routeAddress.envelopeResponse.booleanValue(false));
            addr.errorText.setNull();
            addr.state.setValue(AddressLabelStateEnumeration.RELEASED);
            addr.response.setValue(this.chainLinkNo > 1);
            addr.chainLinkNo.setValue(this.chainLinkNo);
            addr.mainAddress.setValue(this.mainAddress);
            addr.sslCertificate.setValue(routeAddress.sslCertificate);
            return addr;
        }

        /**
         * Orders by chainLinkNo, and within a group a main address compares greater; the result is
         * never 0, so the TreeSet keeps every address, even two with the same group and flag.
         */
        @Override
        public int compareTo(Object o) {
            Address other = (Address) o;
            return (this.chainLinkNo < other.chainLinkNo ? -1
                    : (this.chainLinkNo > other.chainLinkNo ? 1
                    : (this.mainAddress ? 1 : -1)));
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Address ? compareTo(o) == 0 : false);
        }

        /**
         * Uses only chainLinkNo, so all addresses of one group share a hash.
         */
        @Override
        public int hashCode() {
            return Long.hashCode(chainLinkNo);
        }

        @Override
        public String toString() {
            // Renders for example "2M[name]" for the main address of group 2 and "1-[name]"
            // otherwise; used by the debug listing in checkMainAddresses.
            return chainLinkNo + (mainAddress ? "M" : "-") + "[" + addrRef.address().addressName.getTrimmedValue() + "]";
        }
    }

    /**
     * Conditions are built first, but none reaches the router until the addresses pass
     * checkMainAddresses, so a rule that fails on its addresses registers nothing there.
     */
    Rule(Router router, RoutingRule rule, Logger log) throws IfsException {
        this.name = rule.ruleName.getTrimmedValue();
        this.enabled = rule.enabled.booleanValue(false);
        this.routeType = rule.routeType.getTrimmedValue();
        this.queue = rule.queue.getTrimmedValue();
        int locCnt = 0;
        int contCnt = 0;
        int notExistsCnt = 0;
        int size = rule.conditions.size();
        for (int i = 0; i < size; ++i) {
            RoutingRuleCondition conditionPart = rule.conditions.get(i);
            Condition condition = new Condition(this, conditionPart, log);
            this.conditions.add(condition);
            ++contCnt;
            // NOT EXISTS conditions are counted separately to decide below whether every content
            // condition is of that kind.
            if (condition.operand == Condition.Operand.OP_NOTEX) {
                ++notExistsCnt;
            }
        }
        //NOTE: in current implementation, "location" conditions are always ANDs among the rule conditions
        //      and any AND conditions puts the rule among regular rules, even if NOT EXISTS condition is there
        String locType = rule.locationType.getTrimmedValue();
        locCnt += addLocationCondition(router, locType, Condition.Type.READER, rule.readerInstance, log);
        locCnt += addLocationCondition(router, locType, Condition.Type.SELECTOR, rule.selector, log);
        this.contentCnt = contCnt;
        this.locationCnt = locCnt;
        size = rule.addresses.size();
        for (int i = 0; i < size; ++i) {
            Address addr = new Address(rule.addresses.get(i));
            this.addresses.add(addr);
        }
        checkMainAddresses(log);
        // Registers the location conditions too, since addLocationCondition put them in the same
        // list.
        for (Condition condition : this.conditions) {
            router.addCondition(condition, log);
        }
        // A rule with no conditions at all also matches here, because 0 equals 0.
        if (locCnt == 0 && contCnt == notExistsCnt) {
            router.addNotExistsOnlyRule(this, log);
        }
    }

    /**
     * Adds a condition only when the attribute has a non-null trimmed value, returning 1 or 0 so
     * the caller can total location conditions.
     */
    private int addLocationCondition(Router router, String locType, Condition.Type condType, FndText attr, Logger log) throws IfsException {
        String value = attr.getTrimmedValue();
        if (value != null) {
            Condition condition = new Condition(this, condType, locType, value, log);
            this.conditions.add(condition);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Logs the error, then reads the stored rule by name, clears its enabled flag and saves it
     * back, so later loads see it as disabled.
     */
    static void disableRule(Exception e, String name, Logger log) throws IfsException {
        log.error(e, "Disabling Routing Rule [&1] due to error&2",
                new Object[]{name, (e instanceof Address.BizapiAddressException ? ": BizAPI addresses are not supported" : "")});
        RoutingRule rule = new RoutingRule();
        rule.ruleName.setValue(name);
        RoutingHandler handler = RoutingHandlerFactory.getHandler();
        rule = handler.get(rule);
        rule.enabled.setValue(false);
        handler.save(rule);
    }

    /**
     * Walks the sorted addresses group by group, keeping cnt as the size of the current group: a
     * one-address group with no main gets it set, while a larger group needs exactly one marked
     * main. For example 1-, 2-, 2M passes and marks the group 1 address main, while 3-, 3- fails.
     */
    private void checkMainAddresses(Logger log) throws IfsException {
        Address prev = null;
        int cnt = 1;
        for (Address addr : this.addresses) {
            if (prev != null) {
                // Main sorts last in its group, so a main followed by an address of the same group
                // means that group has a second main.
                if (prev.chainLinkNo == addr.chainLinkNo && prev.mainAddress) {
                    throw new SystemException("Several addresses within group &1 marked as main for Routing Rule [&2]",
                            new String[]{"" + addr.chainLinkNo, this.name});
                } else if (prev.chainLinkNo != addr.chainLinkNo && !prev.mainAddress) {
                    // Only reached when leaving a group whose last address, and so every address,
                    // is not main.
                    if (cnt != 1) {
                        throw new SystemException("No address within group &1 marked as main for Routing Rule [&2]",
                                new String[]{"" + prev.chainLinkNo, this.name});
                    }
                    prev.mainAddress = true;
                }
                cnt = prev.chainLinkNo == addr.chainLinkNo ? cnt + 1 : 1;
            }
            prev = addr;
        }
        // The final group is never seen by the loop's group-change check, so the same rule is
        // applied to it here.
        if (prev != null) {
            if (!prev.mainAddress && cnt != 1) {
                throw new SystemException("No address within group &1 marked as main for Routing Rule [&2]",
                        new String[]{"" + prev.chainLinkNo, this.name});
            }
            prev.mainAddress = true;
        }
        if (log.debug) {
            StringBuilder buf = new StringBuilder();
            for (Address addr : this.addresses) {
                buf.append("  ").append(addr.toString()).append('\n');
            }
            log.debug("Address lines for Routing Rule [&1]:\n&2\n", new Object[]{this.name, buf});
        }
    }

    public String getName() {
        return name;
    }

    public SortedSet<Rule.Address> getAddresses() {
        return addresses;
    }

    public String getQueue() {
        return queue;
    }

    /**
     * Equal names fall back to comparing the names again, so the order is by name alone; a
     * non-Rule argument fails the cast.
     */
    @Override
    public int compareTo(Object o) {
        Rule other = (Rule) o;
        int result = this.name.compareTo(other.name);
        return result != 0 ? result : this.name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Rule ? compareTo(o) == 0 : false);
    }

    @Override
    public int hashCode() {
        // Hashes the name only, matching equals, which also goes by name.
        return this.name.hashCode();
    }
}
