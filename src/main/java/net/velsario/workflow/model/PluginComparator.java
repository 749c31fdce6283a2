/*
 * Orders plugins by their label in the session's locale using a Collator, putting plugins without
 * a label first.
 */
package net.velsario.workflow.model;

import java.text.Collator;
import java.util.Comparator;

import make.util.LocalizedString;
import make.util.Session;

public class PluginComparator implements Comparator {

    private Session session;    
    /**
     * The Collator takes the default locale at construction, while labels are resolved in the
     * session locale on each comparison.
     */
    protected Comparator comparator = Comparator.nullsFirst(Collator.getInstance());

    public PluginComparator(Session session) {
        this.session = session;
    }
    
    public int compare(Object o1, Object o2) {
        Plugin plugin1 = (Plugin) o1;
        Plugin plugin2 = (Plugin) o2;
        
        LocalizedString label1 = plugin1.getLabel();
        LocalizedString label2 = plugin2.getLabel();
        
        // A plugin without a label contributes null, which sorts first.
        String l1 = label1 == null ? null : label1.get(session.getLocale());
        String l2 = label2 == null ? null : label2.get(session.getLocale());
        
        return comparator.compare(l1, l2);
    }    
}
