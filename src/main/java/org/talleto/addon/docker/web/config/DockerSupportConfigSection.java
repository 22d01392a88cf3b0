/*
 * Builds the Docker settings block of a repository configuration form. It shows a registry URL
 * label and an "Enable Docker Support" checkbox, plus controls chosen by descriptor type. Local
 * repositories get a V1/V2 API version radio group; HTTP repositories get a token-authentication
 * checkbox. Clicking the support checkbox writes the repository type straight into the descriptor
 * as Docker or Generic. It then enables or disables the type-specific control, shows or hides the
 * URL label, and re-renders both over Ajax.
 */
package org.talleto.addon.docker.web.config;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.docker.rest.DockerResourceConstants;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.descriptor.repo.DockerApiVersion;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.util.HttpUtils;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;

public class DockerSupportConfigSection extends WebMarkupContainer {
    @SpringBean
    private transient AddonsManager addonsManager;

    public DockerSupportConfigSection(final RepoDescriptor repoDescriptor, boolean create) {
        super("dockerSupportSection");
        // An output markup id lets Ajax updates address this container.
        setOutputMarkupId(true);

        add(new TitledBorderBehavior("fieldset-border", "Docker"));

        Label dockerUrl;
        // The URL can only be built from a key, so an empty key shows a prompt instead.
        if (StringUtils.isEmpty(repoDescriptor.getKey())) {
            dockerUrl = new Label("dockerRepoUrlLabel", "Enter a valid repository key to see the docker api URL.");
        } else {
            dockerUrl = new Label("dockerRepoUrlLabel", getDockerURLLabel(repoDescriptor.getKey()));
        }
        // A placeholder tag keeps the label addressable in the page while hidden, so a later Ajax
        // update can make it visible.
        dockerUrl.setOutputMarkupPlaceholderTag(true);
        dockerUrl.setVisible(repoDescriptor.getType().equals(RepoType.Docker));
        add(dockerUrl);

        // The checkbox model is a snapshot of the type at construction; the descriptor changes
        // only through the click behaviours below.
        StyledCheckbox dockerSupportCheckbox = new StyledCheckbox("enableDockerSupport", Model.of(repoDescriptor.getType().equals(RepoType.Docker)));
        dockerSupportCheckbox.setTitle("Enable Docker Support");
        dockerSupportCheckbox.setOutputMarkupId(true);

        // Only local and HTTP descriptors get extra controls and a click behaviour. For any other
        // descriptor the checkbox is rendered but toggling it changes nothing.
        if (repoDescriptor instanceof LocalRepoDescriptor) {
            RadioGroup<DockerApiVersion> dockerApiVersion = new RadioGroup<>("dockerApiVersion");
            dockerApiVersion.setOutputMarkupId(true);
            // The group renders its own tag, so it has a markup id for the Ajax refresh in
            // onUpdate.
            dockerApiVersion.setRenderBodyOnly(false);
            dockerApiVersion.setEnabled(repoDescriptor.getType().equals(RepoType.Docker));
            dockerApiVersion.add(new Radio<>("v1", new Model<>(DockerApiVersion.V1)));
            dockerApiVersion.add(new HelpBubble("v1.help", "Support Docker V1 API"));
            dockerApiVersion.add(new Radio<>("v2", new Model<>(DockerApiVersion.V2)));
            dockerApiVersion.add(new HelpBubble("v2.help", "Support Docker V2 API"));
            add(dockerApiVersion);

            // New local repositories default to the V2 API. Existing ones keep their stored
            // version.
            if (create) {
                ((LocalRepoDescriptor) repoDescriptor).setDockerApiVersion(DockerApiVersion.V2.name());
            }
            // Unchecking sets the type to Generic whatever it was before Docker support was turned
            // on.
            dockerSupportCheckbox.add(new AjaxFormComponentUpdatingBehavior("click") {
                @Override
                protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                    boolean enableDocker = dockerSupportCheckbox.isChecked();
                    ((RepoBaseDescriptor) repoDescriptor).setType(enableDocker ? RepoType.Docker : RepoType.Generic);
                    dockerApiVersion.setEnabled(enableDocker);
                    dockerUrl.setVisible(enableDocker);
                    // Only these two components are re-rendered, which is why both were given
                    // output markup ids.
                    ajaxRequestTarget.add(dockerApiVersion, dockerUrl);
                }
            });

        } else if(repoDescriptor instanceof HttpRepoDescriptor) {

            StyledCheckbox tokenAuthentication = new StyledCheckbox("enableTokenAuthentication");
            tokenAuthentication.setTitle("Enable Token Authentication");
            tokenAuthentication.setOutputMarkupId(true);
            // The checkbox can be edited only while the repository is of Docker type; the click
            // behaviour updates this.
            tokenAuthentication.setEnabled(repoDescriptor.getType().equals(RepoType.Docker));
            add(tokenAuthentication);
            add(new SchemaHelpBubble("enableTokenAuthentication.help"));

            dockerSupportCheckbox.add(new AjaxFormComponentUpdatingBehavior("click") {
                @Override
                protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                    boolean enableDocker = dockerSupportCheckbox.isChecked();
                    ((RepoBaseDescriptor) repoDescriptor).setType(enableDocker ? RepoType.Docker : RepoType.Generic);
                    tokenAuthentication.setEnabled(enableDocker);
                    dockerUrl.setVisible(enableDocker);
                    ajaxRequestTarget.add(tokenAuthentication, dockerUrl);
                }
            });
        }
        // Added after the type branches so the click behaviour, if any, is attached before the
        // checkbox joins the container.
        add(dockerSupportCheckbox);
        add(new HelpBubble("enableDockerSupport.help", "enable docker"));
    }

    private String getDockerURLLabel(String key) {
        return "Docker registry URL for this repository: " + buildDockerURLPath(key);
    }

    /**
     * Appends a slash to the servlet context URL when it lacks one, avoiding a double slash. For a
     * context URL "X" and key "docker-local" the result is "X/api/" + PATH_ROOT + "/docker-local".
     */
    private String buildDockerURLPath(String key) {
        // Depends on the current Wicket request, so this only works while a request is being
        // handled.
        HttpServletRequest httpRequest = WicketUtils.getHttpServletRequest();
        String contextUrl = HttpUtils.getServletContextUrl(httpRequest);
        if (!contextUrl.endsWith("/")) {
            contextUrl += "/";
        }
        return contextUrl + "api/" + DockerResourceConstants.PATH_ROOT + "/" + key;
    }
}
